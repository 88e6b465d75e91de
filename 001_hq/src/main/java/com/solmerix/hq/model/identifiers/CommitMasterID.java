package com.solmerix.hq.model.identifiers;

/**
 * Commit master identifier that wraps its id string in ElementID.
 */
public class CommitMasterID extends ElementID {

    public CommitMasterID(String id) {
        super(id);
    }
}
