/*
 * An sso-type message with the success action that carries three strings. MessageHandler drops
 * sso-type text, so this message is not read there.
 */
package com.solmerix.hq.messages;

public class SSOSuccessMessage extends Message {

  public static final String ACTION = "success";

  public final String token;
  public final String ctgid;
  public final String saasToken;
 
  public SSOSuccessMessage(String token, String ctgid, String saasToken) {
    super(MessageType.sso, ACTION);
    this.token = token; 
    this.ctgid = ctgid;
    this.saasToken = saasToken;
  }

}
