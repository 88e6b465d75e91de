/*
 * Task master identifier built from existing text through the constructor or create, or newly
 * generated from a random UUID string.
 */
package com.solmerix.hq.model.identifiers;

import java.util.UUID;

public class TaskMasterID extends ElementID {

	public TaskMasterID(String id) {
		super(id);
	}
	
	public static TaskMasterID generateNew() {
		return new TaskMasterID(UUID.randomUUID().toString());
	}
	
	public static TaskMasterID create(String taskMasterId) {
		return new TaskMasterID(taskMasterId);
	}
}
