/*
 * A service-type request that names one operation to apply to a project by id, optionally with
 * descriptor text.
 */
package com.solmerix.hq.messages;

public class ProjectRequestMessage extends Message {
    public static final String ACTION = "project";

    /**
     * The action the receiver should take on the named project.
     */
    public enum Operation {
      CREATE,
      UPDATE,
      DELETE,
      DESCRIBE,
      GENERATE
    }

    public final Operation operation;
    public final String projectId;
    public final String projectDescriptor;

    public ProjectRequestMessage(Operation operation, String projectId,
            String projectDescriptor) {
      super(MessageType.service, ACTION);
      this.operation = operation;
      this.projectId = projectId;
      this.projectDescriptor = projectDescriptor;
    }

    /**
     * For operations that need only the id; the descriptor is left null.
     */
    public ProjectRequestMessage(Operation operation, String projectId) {
      super(MessageType.service, ACTION);
      this.operation = operation;
      this.projectId = projectId;
      this.projectDescriptor = null;
    }

  }
