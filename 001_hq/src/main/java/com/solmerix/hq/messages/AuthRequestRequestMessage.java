package com.solmerix.hq.messages;

// This message requests that the daemon request a new authentication
public class AuthRequestRequestMessage extends Message {

    public static final String ACTION = "requestAuth";

    public AuthRequestRequestMessage() {
        super(MessageType.service, ACTION);
    }
}
