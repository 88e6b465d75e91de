/*
 * Service request that carries one repository path string under the initRepoRequest action.
 */
package com.solmerix.hq.messages;

public class InitRepoRequestMessage extends Message {

    public static final String ACTION = "initRepoRequest";
    public final String repositoryPath;

    public InitRepoRequestMessage(String repositoryPath) {
        super(MessageType.service, ACTION);
        this.repositoryPath = repositoryPath;
    }

}
