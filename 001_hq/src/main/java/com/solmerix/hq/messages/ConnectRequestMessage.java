/*
 * Setup-typed message with everything needed to connect: a secret, the client IDE and process id,
 * workspace, backend URL, proxy settings, and the current auth state and details. All of these are
 * final public fields.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.model.AuthDetails;
import com.solmerix.hq.model.AuthResult;
import com.solmerix.hq.model.ProxySettings;
import com.solmerix.hq.model.identifiers.WorkspaceID;

public class ConnectRequestMessage extends Message {
    public static final String ACTION = "connect";
    public final String secret;
    public final String clientIDE;
    public final String clientPID;
    public final WorkspaceID workspace;
    public final String backendURL;
    public final ProxySettings proxySettings;
    public final AuthResult authState;
    public final AuthDetails authDetails;

    /**
     * The argument order differs from the field order. ide and pid fill clientIDE and clientPID,
     * and proxySettings comes last even though its field is declared before authState.
     */
    public ConnectRequestMessage(String secret, String ide, String pid, WorkspaceID workspace, String backendURL,
                                 AuthResult as, AuthDetails ad, ProxySettings proxySettings) {
        super(MessageType.setup, ACTION);
        this.secret = secret;
        this.clientIDE = ide;
        this.clientPID = pid;
        this.workspace = workspace;
        this.backendURL = backendURL;
        this.proxySettings = proxySettings;
        this.authState = as;
        this.authDetails = ad;
    }

}
