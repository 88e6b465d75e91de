/*
 * Payload-free service message whose only content is the endTask action.
 */
package com.solmerix.hq.messages;

public class EndTaskRequestMessage extends Message {

    public static final String ACTION = "endTask";

    public EndTaskRequestMessage() {
        super(MessageType.service, ACTION);
    }

}
