/*
 * A service-type reply that lists root paths, which MessageHandler passes to the consumer
 * registered with onSyncRepos.
 */
package com.solmerix.hq.messages;

import java.util.List;

public class SyncReposResponseMessage extends Message {

  public static final String ACTION = "syncReposResponse";

  public final List<String> rootPaths;

  public SyncReposResponseMessage(List<String> rootPaths) {
    super(MessageType.service, ACTION);
    this.rootPaths = rootPaths;
  }

}
