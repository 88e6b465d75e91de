/*
 * Service reply that carries a single task name, stored in taskName under the endTaskResponse
 * action.
 */
package com.solmerix.hq.messages;

public class EndTaskResponseMessage extends Message {

    public static final String ACTION = "endTaskResponse";
    public final String taskName;

    public EndTaskResponseMessage(String name) {
        super(MessageType.service, ACTION);
        this.taskName = name;
    }

}
