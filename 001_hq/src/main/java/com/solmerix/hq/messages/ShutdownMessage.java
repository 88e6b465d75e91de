/*
 * A payload-free service-type message whose action is shutdown.
 */
package com.solmerix.hq.messages;

public class ShutdownMessage extends Message {

  public static final String ACTION = "shutdown";

  public ShutdownMessage() {
    super(MessageType.service, ACTION);
  }

}
