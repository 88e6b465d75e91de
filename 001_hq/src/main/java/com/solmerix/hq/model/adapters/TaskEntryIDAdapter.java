/*
 * Plugs TaskEntryID into the shared string adapter by wrapping the text it reads unchanged.
 */
package com.solmerix.hq.model.adapters;

import com.solmerix.hq.model.identifiers.TaskEntryID;

public class TaskEntryIDAdapter extends AbstractElementIDAdapter<TaskEntryID> {

	@Override
	protected TaskEntryID create(String id) {
		return new TaskEntryID(id);
	}

}
