/*
 * A setup-type message that carries proxy settings and is handled by MessageHandler's setup
 * branch.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.model.ProxySettings;

public class ProxyMessage extends Message {

  public static final String ACTION = "proxy";

  /**
   * The only non-final field; no constructor sets it, so it starts as false.
   */
  public boolean requestData;
  public final boolean reset;
  public final ProxySettings proxy;

  /**
   * Leaves reset false.
   */
  public ProxyMessage(ProxySettings proxy) {
    this(proxy, false);
  }

  public ProxyMessage(ProxySettings proxy, boolean reset) {
    super(MessageType.setup, ACTION);
    this.reset = reset;
    this.proxy = proxy;
  }

}
