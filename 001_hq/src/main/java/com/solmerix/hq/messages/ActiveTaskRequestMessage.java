/*
 * Payload-free service message that carries only the activeTask action.
 */
package com.solmerix.hq.messages;

public class ActiveTaskRequestMessage extends Message {

    public static final String ACTION = "activeTask";

    public ActiveTaskRequestMessage() {
        super(MessageType.service, ACTION);
    }

}
