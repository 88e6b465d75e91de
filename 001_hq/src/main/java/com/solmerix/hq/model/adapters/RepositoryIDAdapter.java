/*
 * Plugs RepositoryID into the shared string adapter by wrapping the text it reads unchanged.
 */
package com.solmerix.hq.model.adapters;

import com.solmerix.hq.model.identifiers.RepositoryID;

public class RepositoryIDAdapter extends AbstractElementIDAdapter<RepositoryID> {

	@Override
	protected RepositoryID create(String id) {
		return new RepositoryID(id);
	}

}
