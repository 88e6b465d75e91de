/*
 * Participant identifier made through create, since the constructor is protected and open only to
 * this package and subclasses.
 */
package com.solmerix.hq.model.identifiers;

public class ParticipantID extends ElementID {

    public static ParticipantID create(String id) {
        return new ParticipantID(id);
    }

    protected ParticipantID(String id) {
        super(id);
    }
}
