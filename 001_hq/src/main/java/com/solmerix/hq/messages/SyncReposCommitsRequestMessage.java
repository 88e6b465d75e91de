/*
 * A service-type request with the syncRepositoryCommitsRequest action that names one project by
 * id.
 */
package com.solmerix.hq.messages;

public class SyncReposCommitsRequestMessage extends Message {

  public static final String ACTION = "syncRepositoryCommitsRequest";

  public final String projectId;

  public SyncReposCommitsRequestMessage(String projectId) {
    super(MessageType.service, ACTION);
    this.projectId = projectId;
  }

}
