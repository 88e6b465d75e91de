/*
 * Task entry identifier, either wrapped from existing text or freshly generated as a random UUID
 * string.
 */
package com.solmerix.hq.model.identifiers;

import java.util.UUID;

public class TaskEntryID extends ElementID {

	public TaskEntryID(String id) {
		super(id);
	}
	
	public static TaskEntryID generateNew() {
		return new TaskEntryID(UUID.randomUUID().toString());
	}
}
