/*
 * Reads a file index from its decimal text, so "12" becomes FileIndex.create(12).
 */
package com.solmerix.hq.model.adapters;

import com.solmerix.hq.model.indexes.FileIndex;

public class FileIndexAdapter extends AbstractElementIndexAdapter<FileIndex> {

	@Override
	protected FileIndex create(String id) {
		// Text that is not an integer makes parseInt throw NumberFormatException.
		return FileIndex.create(Integer.parseInt(id));
	}

}
