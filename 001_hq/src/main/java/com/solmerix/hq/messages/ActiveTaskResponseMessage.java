/*
 * Service reply for the activeTask action. It carries the active task reference, earlier task
 * references, suggested projects, client status and task mode as final public fields.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.model.ProjectInfo;
import com.solmerix.hq.model.ProjectTaskMode;
import com.solmerix.hq.model.Task;
import com.solmerix.hq.model.TaskClientStatus;

public class ActiveTaskResponseMessage extends Message {

    public static final String ACTION = "activeTaskResponse";
    public final Task.TaskReference activeTask;
    public final Task.TaskReference[] previousTasks;
    public final ProjectInfo[] suggestedProjects;
    public final TaskClientStatus clientStatus;
    public final ProjectTaskMode taskMode;

    /**
     * Full form. Each argument is stored as given, so a null or an array passed in is kept as that
     * same reference.
     */
    public ActiveTaskResponseMessage(Task.TaskReference activeTaskRef, Task.TaskReference[] previousTasks,
                                     ProjectInfo[] projects, TaskClientStatus status, ProjectTaskMode taskMode) {
        super(MessageType.service, ACTION);
        this.activeTask = activeTaskRef;
        this.previousTasks = previousTasks;
        this.suggestedProjects = projects;
        this.clientStatus = status;
        this.taskMode = taskMode;
    }

    /**
     * Mode-only form. Every field except taskMode is null, so readers must check activeTask,
     * clientStatus and both arrays for null before using them.
     */
    public ActiveTaskResponseMessage(ProjectTaskMode taskMode) {
        super(MessageType.service, ACTION);
        this.taskMode = taskMode;
        this.activeTask = null;
        this.clientStatus = null;
        this.previousTasks = null;
        this.suggestedProjects = null;
    }
}
