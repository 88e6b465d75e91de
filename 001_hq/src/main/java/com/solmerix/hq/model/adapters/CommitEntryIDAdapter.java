/*
 * Plugs CommitEntryID into the shared string adapter by wrapping the text it reads unchanged.
 */
package com.solmerix.hq.model.adapters;

import com.solmerix.hq.model.identifiers.CommitEntryID;

public class CommitEntryIDAdapter extends AbstractElementIDAdapter<CommitEntryID> {

	@Override
	protected CommitEntryID create(String id) {
		return new CommitEntryID(id);
	}

}
