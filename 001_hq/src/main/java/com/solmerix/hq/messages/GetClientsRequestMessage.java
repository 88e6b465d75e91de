/*
 * Payload-free service message that carries only the getClients action string.
 */
package com.solmerix.hq.messages;

public class GetClientsRequestMessage extends Message {

    public static final String ACTION = "getClients";

    public GetClientsRequestMessage() {
        super(MessageType.service, ACTION);
    }
}
