/*
 * Abstract base for every message. Each subclass passes a type category and an action string,
 * which are kept as final public fields.
 */
package com.solmerix.hq.messages;

public abstract class Message {
    /**
     * These constants hold the field names type and action, not their values. Subclasses hide
     * ACTION with their own constant.
     */
    public static final String TYPE = "type";
    public static final String ACTION = "action";

    public final MessageType type;
    public final String action;

    public Message(MessageType type, String action) {
        this.type = type;
        this.action = action;
    }
}
