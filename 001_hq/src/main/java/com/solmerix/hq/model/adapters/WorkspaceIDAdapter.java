/*
 * Plugs WorkspaceID into the shared string adapter by wrapping the text it reads unchanged.
 */
package com.solmerix.hq.model.adapters;

import com.solmerix.hq.model.identifiers.WorkspaceID;

public class WorkspaceIDAdapter extends AbstractElementIDAdapter<WorkspaceID> {

	@Override
	protected WorkspaceID create(String id) {
		return new WorkspaceID(id);
	}

}
