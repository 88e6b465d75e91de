/*
 * A service-type message that ties a task reference to its project info and client status.
 * MessageHandler reads it and passes it to the consumer registered with onSetTask.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.model.ProjectInfo;
import com.solmerix.hq.model.Task;
import com.solmerix.hq.model.TaskClientStatus;

public class SetTaskMessage extends Message {

  public static final String ACTION = "setTask";
  
  public final ProjectInfo projectInfo;
  public final Task.TaskReference task;
  public final TaskClientStatus clientStatus;

  /**
   * The task comes first in the parameters, ahead of projectInfo, unlike the field order.
   */
  public SetTaskMessage(Task.TaskReference task, ProjectInfo projectInfo, TaskClientStatus clientStatus) {
    super(MessageType.service, ACTION);
    this.task = task;
    this.projectInfo = projectInfo;
    this.clientStatus = clientStatus;
  }

}
