/*
 * Payload-free service message that carries only the checkConnRequest action string.
 */
package com.solmerix.hq.messages;

public class CheckConnRequestMessage extends Message {

    public static final String ACTION = "checkConnRequest";

    public CheckConnRequestMessage() {
        super(MessageType.service, ACTION);
    }
}
