package com.solmerix.hq.model.identifiers;

/**
 * Commit entry identifier that wraps its id string in ElementID.
 */
public class CommitEntryID extends ElementID {

    public CommitEntryID(String id) {
        super(id);
    }
}
