/*
 * Supplies a new EclipseParticipant on each request, ignoring the context argument.
 */
package com.solmerix.hq.eclipse.core.events;

import com.solmerix.hq.IParticipant;
import com.solmerix.hq.IParticipantProvider;

public class EclipseParticipantProvider implements IParticipantProvider {
    @Override
    public IParticipant getParticipant(Object context) {
        return new EclipseParticipant();
    }
}
