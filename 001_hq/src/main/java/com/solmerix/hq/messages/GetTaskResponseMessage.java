/*
 * Service reply that gives an active task reference and the id of the project it belongs to.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.model.Task;
import com.solmerix.hq.utils.Pair;

public class GetTaskResponseMessage extends Message {

	public static final String ACTION = "getTaskResponse";

	public final Task.TaskReference activeTask;
	public final String projectId;

	/**
	 * Unpacks the pair: a becomes activeTask and b becomes projectId. A null pair throws
	 * NullPointerException here.
	 */
	public GetTaskResponseMessage(Pair<Task.TaskReference, String> taskWithProject) {
		super(MessageType.service, ACTION);
		this.activeTask = taskWithProject.a;
		this.projectId = taskWithProject.b;

	}
}
