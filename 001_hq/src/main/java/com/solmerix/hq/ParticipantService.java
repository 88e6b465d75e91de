/*
 * Singleton mapping each source object to a lazily created participant, holding sources weakly so
 * unreachable ones drop out.
 */
package com.solmerix.hq;

import java.util.Map;
import java.util.WeakHashMap;

public enum ParticipantService {
    INSTANCE;

    private final Map<Object, IParticipant> participants = new WeakHashMap<>();
    private IParticipantProvider provider;

    public void setProvider(IParticipantProvider provider) {
        this.provider = provider;
    }

    /**
     * setProvider must have been called first; a null result from the provider is not stored and
     * is requested again on the next call.
     */
    public synchronized IParticipant getParticipant(Object source) {
        return participants.computeIfAbsent(source, ref -> provider.getParticipant(source));
    }
}
