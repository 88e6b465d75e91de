package com.solmerix.hq.model.identifiers;

/**
 * Repository identifier that wraps its id string in ElementID.
 */
public class RepositoryID extends ElementID {

	public RepositoryID(String id) {
		super(id);
	}

}
