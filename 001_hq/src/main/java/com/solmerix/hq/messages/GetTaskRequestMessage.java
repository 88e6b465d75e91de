/*
 * Service request that carries a task mode, the active task reference, earlier task references and
 * suggested projects. It has the same task fields as ActiveTaskResponseMessage but no client
 * status.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.model.ProjectInfo;
import com.solmerix.hq.model.ProjectTaskMode;
import com.solmerix.hq.model.Task;

public class GetTaskRequestMessage extends Message {

    public static final String ACTION = "getTask";
    public final Task.TaskReference activeTask;
    public final Task.TaskReference[] previousTasks;
    public final ProjectInfo[] suggestedProjects;
    public final ProjectTaskMode taskMode;

    /**
     * Both arrays are stored by reference, so later changes the caller makes to them show through
     * this message.
     */
    public GetTaskRequestMessage(ProjectTaskMode taskMode, Task.TaskReference activeTaskRef, String projectId,
                                 Task.TaskReference[] previousTasks, ProjectInfo[] projects) {
        super(MessageType.service, ACTION);
        this.taskMode = taskMode;
        this.activeTask = activeTaskRef;
        this.previousTasks = previousTasks;
        this.suggestedProjects = projects;
    }
}
