/*
 * A service-type message that reports one event: the file as a string, its FileType and the
 * EventType that occurred, all fixed at construction.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.model.EventType;
import com.solmerix.hq.model.FileType;

public class TrackEventMessage extends Message {

  public static final String ACTION = "trackEvent";

  public final String file;
  public final FileType fileType;
  public final EventType event;

  public TrackEventMessage(String file, FileType fileType, EventType event) {
    super(MessageType.service, ACTION);
    this.file = file;
    this.fileType = fileType;
    this.event = event;
  }

}
