/*
 * Service request that carries a project name, a repository directory and a repository URL as
 * final strings under the generateProject action.
 */
package com.solmerix.hq.messages;

public class GenerateProjectRequestMessage extends Message {
    public static final String ACTION = "generateProject";
    public final String name;
    public final String repoDir;
    public final String repoUrl;

    public GenerateProjectRequestMessage(String name, String repoDir, String repoUrl) {
        super(MessageType.service, ACTION);
        this.name = name;
        this.repoDir = repoDir;
        this.repoUrl = repoUrl;
    }
}
