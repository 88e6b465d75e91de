/*
 * Factory that creates the participant for a given source object.
 */
package com.solmerix.hq;

public interface IParticipantProvider {

    IParticipant getParticipant(Object source);
}
