/*
 * Wraps an int index in an ElementIndex subtype; outside code builds it through create.
 */
package com.solmerix.hq.model.indexes;

import com.solmerix.hq.model.ElementIndex;

public class FileIndex extends ElementIndex {
	protected FileIndex(Integer index) {
		super(index);
	}

	public static FileIndex create(int index) {
		return new FileIndex(index);
	}

}
