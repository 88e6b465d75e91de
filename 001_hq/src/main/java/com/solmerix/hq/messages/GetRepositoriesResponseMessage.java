/*
 * Service reply that holds either a list of external repository records or an error string.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.model.ExternalRepositoryDto;

import java.util.List;

public class GetRepositoriesResponseMessage extends Message {
    public static final String ACTION = "getRespositoriesResponse";
    public final List<ExternalRepositoryDto> repositoriesInfo;
    /**
     * Not final. The list constructor leaves it null.
     */
    public String error;
    
    public GetRepositoriesResponseMessage(List<ExternalRepositoryDto> infos) {
        super(MessageType.service, ACTION);
        this.repositoriesInfo = infos;
    }

    /**
     * Error form. repositoriesInfo is set to null, so callers can test the list for null to detect
     * failure.
     */
    public GetRepositoriesResponseMessage(String error) {
        super(MessageType.service, ACTION);
        this.error = error;
        this.repositoriesInfo = null;
    }    
}
