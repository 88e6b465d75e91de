/*
 * Session identifier made through create, since the constructor is protected and open only to this
 * package and subclasses.
 */
package com.solmerix.hq.model.identifiers;

public class CollabSessionID extends ElementID {
    
    public static CollabSessionID create(String id) {
        return new CollabSessionID(id);
    }
    
    protected CollabSessionID(String id) {
        super(id);
    }
}
