/*
 * Reads task identifiers through TaskID.create, because TaskID's constructor is private.
 */
package com.solmerix.hq.model.adapters;

import com.solmerix.hq.model.identifiers.TaskID;

public class TaskIDAdapter extends AbstractElementIDAdapter<TaskID> {

	@Override
	protected TaskID create(String id) {
		return TaskID.create(id);
	}
}
