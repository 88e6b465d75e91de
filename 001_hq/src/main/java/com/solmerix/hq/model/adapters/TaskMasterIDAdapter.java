/*
 * Plugs TaskMasterID into the shared string adapter by wrapping the text it reads unchanged.
 */
package com.solmerix.hq.model.adapters;

import com.solmerix.hq.model.identifiers.TaskMasterID;

public class TaskMasterIDAdapter extends AbstractElementIDAdapter<TaskMasterID> {

	@Override
	protected TaskMasterID create(String id) {
		return new TaskMasterID(id);
	}
}
