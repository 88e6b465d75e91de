/*
 * Reports an authentication result together with its details. Unlike most messages here, it is
 * tagged MessageType.auth rather than service.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.model.AuthDetails;
import com.solmerix.hq.model.AuthResult;

public class AuthStateMessage extends Message {
    public static final String ACTION = "authState";
    public final AuthResult state;
    public final AuthDetails authDetails;

    public AuthStateMessage(AuthResult state, AuthDetails ad) {
        super(MessageType.auth, ACTION);
        this.state = state;
        this.authDetails = ad;
    }
}
