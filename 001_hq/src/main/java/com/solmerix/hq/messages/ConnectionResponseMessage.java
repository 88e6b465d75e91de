/*
 * Setup-typed reply to a connect request. It says whether the request was denied or accepted, and
 * adds an auth result and a daemon version string.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.model.AuthResult;

public class ConnectionResponseMessage extends Message {

    /**
     * Only these two outcomes exist, and the outcome is kept separately from authResult.
     */
    public enum ConnectionResult {denied, accepted}

    public static final String ACTION = "authenticated";
    public final ConnectionResult result;
    public final String daemonVersion;
    public final AuthResult authResult;

    public ConnectionResponseMessage(ConnectionResult result, AuthResult authResult, String daemonVersion) {
        super(MessageType.setup, ACTION);
        this.result = result;
        this.daemonVersion = daemonVersion;
        this.authResult = authResult;
    }

}
