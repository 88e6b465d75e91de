/*
 * A service-type request that either lists root paths or asks about known repositories only. The
 * private constructor keeps the two public forms apart.
 */
package com.solmerix.hq.messages;

import java.util.List;

public class SyncReposRequestMessage extends Message {

  public static final String ACTION = "syncReposRequest";

  public final List<String> rootPaths;
  public final boolean onlyKnownRepos;

  /**
   * rootPaths is null in this form.
   */
  public SyncReposRequestMessage(boolean onlyKnownRepos) {
    this(null, onlyKnownRepos);
  }

  /**
   * onlyKnownRepos is always false when paths are given.
   */
  public SyncReposRequestMessage(List<String> rootPaths) {
    this(rootPaths, false);
  }

  private SyncReposRequestMessage(List<String> rootPaths, boolean onlyKnownRepos) {
    super(MessageType.service, ACTION);
    this.rootPaths = rootPaths;
    this.onlyKnownRepos = onlyKnownRepos;
  }

}
