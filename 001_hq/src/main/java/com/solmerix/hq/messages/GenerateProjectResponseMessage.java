/*
 * Service reply that holds either a named project descriptor or an error text.
 */
package com.solmerix.hq.messages;

public class GenerateProjectResponseMessage extends Message {
    public static final String ACTION = "generateProjectResponse";
    public final String name;
    public final String projectDescriptor;
    public final String error;

    /**
     * Success form. error is null, so a non-null error is the only sign of failure.
     */
    public GenerateProjectResponseMessage(String name, String descriptor) {
        super(MessageType.service, ACTION);
        this.name = name;
        this.projectDescriptor = descriptor;
        this.error = null;
    }

    /**
     * Failure form. name and projectDescriptor are both null, and only error is set.
     */
    public GenerateProjectResponseMessage(String error) {
        super(MessageType.service, ACTION);
        this.name = null;
        this.projectDescriptor = null;
        this.error = error;
    }
}
