/*
 * Service reply that pairs an integer code with a message string, both stored unchanged.
 */
package com.solmerix.hq.messages;

public class DelegateResponseMessage extends Message {

    public static final String ACTION = "delegateResponse";
    public final int code;
    public final String message;

    public DelegateResponseMessage(int code, String message) {
        super(MessageType.service, ACTION);
        this.code = code;
        this.message = message;
    }

}
