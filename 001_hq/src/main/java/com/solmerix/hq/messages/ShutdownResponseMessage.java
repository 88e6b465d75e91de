/*
 * A payload-free service-type reply that MessageHandler passes to the consumer registered with
 * onPreShutdown.
 */
package com.solmerix.hq.messages;

public class ShutdownResponseMessage extends Message {

  public static final String ACTION = "shutdownResponse";

  public ShutdownResponseMessage() {
    super(MessageType.service, ACTION);
  }

}
