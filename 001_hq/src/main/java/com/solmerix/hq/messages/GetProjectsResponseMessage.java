/*
 * Service reply that holds either a list of project infos or an error string.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.model.ProjectInfo;

import java.util.List;

public class GetProjectsResponseMessage extends Message {

    public static final String ACTION = "getProjectsResponse";
    public final List<ProjectInfo> projectsInfo;
    /**
     * Not final. The list constructor leaves it null.
     */
    public String error;

    public GetProjectsResponseMessage(List<ProjectInfo> infos) {
        super(MessageType.service, ACTION);
        this.projectsInfo = infos;
    }

    /**
     * Error form. projectsInfo is set to null, so a null list marks the failure case.
     */
    public GetProjectsResponseMessage(String error) {
        super(MessageType.service, ACTION);
        this.error = error;
        this.projectsInfo = null;
    }
}
