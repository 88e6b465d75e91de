/*
 * Service reply whose only field is an error text, null or set depending on the constructor.
 */
package com.solmerix.hq.messages;

public class InitRepoResponseMessage extends Message {

    public static final String ACTION = "initRepoResponse";
    public final String errorMessage;

    /**
     * No-argument form. errorMessage is null.
     */
    public InitRepoResponseMessage() {
        super(MessageType.service, ACTION);
        this.errorMessage = null;
    }

    public InitRepoResponseMessage(String errorMessage) {
        super(MessageType.service, ACTION);
        this.errorMessage = errorMessage;
    }

}
