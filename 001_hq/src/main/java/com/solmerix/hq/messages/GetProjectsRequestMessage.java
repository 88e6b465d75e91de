/*
 * Payload-free service message that carries only the getProjects action string.
 */
package com.solmerix.hq.messages;

public class GetProjectsRequestMessage extends Message {

    public static final String ACTION = "getProjects";

    public GetProjectsRequestMessage() {
        super(MessageType.service, ACTION);
    }
}
