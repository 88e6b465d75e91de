/*
 * A payload-free service-type message whose action is shutdownRequest.
 */
package com.solmerix.hq.messages;

public class ShutdownRequestMessage extends Message {

  public static final String ACTION = "shutdownRequest";

  public ShutdownRequestMessage() {
    super(MessageType.service, ACTION);
  }

}
