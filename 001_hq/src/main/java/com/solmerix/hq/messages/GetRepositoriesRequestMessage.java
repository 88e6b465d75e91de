/*
 * Payload-free service message that carries the getRepositoriesInfo action and is always typed
 * service.
 */
package com.solmerix.hq.messages;

public class GetRepositoriesRequestMessage extends Message {

    public static final String ACTION = "getRepositoriesInfo";
    
    public GetRepositoriesRequestMessage(MessageType type, String action) {
        super(MessageType.service, ACTION);
    }
}
