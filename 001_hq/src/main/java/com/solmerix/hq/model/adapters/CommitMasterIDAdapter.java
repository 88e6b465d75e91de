/*
 * Plugs CommitMasterID into the shared string adapter by wrapping the text it reads unchanged.
 */
package com.solmerix.hq.model.adapters;

import com.solmerix.hq.model.identifiers.CommitMasterID;

public class CommitMasterIDAdapter extends AbstractElementIDAdapter<CommitMasterID> {

	@Override
	protected CommitMasterID create(String id) {
		return new CommitMasterID(id);
	}

}
