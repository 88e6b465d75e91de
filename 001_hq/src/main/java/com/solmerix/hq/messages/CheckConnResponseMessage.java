/*
 * Service reply that holds either an auth result with its URL or an error text, depending on which
 * constructor built it.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.model.AuthResult;

public class CheckConnResponseMessage extends Message {

    public static final String ACTION = "checkConnResponse";
    public final AuthResult authResult;
    public final String authURL;
    public final String errorMessage;

    /**
     * Success form. errorMessage is set to null, so a null errorMessage marks this case.
     */
    public CheckConnResponseMessage(AuthResult authResult, String authURL) {
        super(MessageType.service, ACTION);
        this.errorMessage = null;
        this.authResult = authResult;
        this.authURL = authURL;
    }

    /**
     * Failure form. authResult and authURL are both null, and only errorMessage is set.
     */
    public CheckConnResponseMessage(String errorMessage) {
        super(MessageType.service, ACTION);
        this.errorMessage = errorMessage;
        this.authResult = null;
        this.authURL = null;
    }
}
