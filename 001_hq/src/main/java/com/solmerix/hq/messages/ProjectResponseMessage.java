/*
 * A service-type reply about one project, which MessageHandler reads and passes to the consumer
 * set with onProject.
 */
package com.solmerix.hq.messages;

public class ProjectResponseMessage extends Message {
    public static final String ACTION = "projectResponse";

    public final String projectId;
    public final String projectDescriptor;
    public final String errorMessage;

    /**
     * Success form; errorMessage stays null.
     */
    public ProjectResponseMessage(String projectId, String projectDescriptor) {
      super(MessageType.service, ACTION);
      this.projectId = projectId;
      this.projectDescriptor = projectDescriptor;
      this.errorMessage = null;

    }

    /**
     * Failure form: only the error text is set and both project fields are null, so a non-null
     * errorMessage marks a failed reply.
     */
    public ProjectResponseMessage(String errorMessage) {
      super(MessageType.service, ACTION);
      this.projectId = null;
      this.projectDescriptor = null;
      this.errorMessage = errorMessage;
    }

  }
