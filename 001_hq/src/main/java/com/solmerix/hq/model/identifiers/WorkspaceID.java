/*
 * Workspace identifier that wraps its id string in ElementID.
 */
package com.solmerix.hq.model.identifiers;

public class WorkspaceID extends ElementID {

	public WorkspaceID(String id) {
		super(id);
	}

}
