/*
 * An sso-type message with the lookup action that carries one code string.
 */
package com.solmerix.hq.messages;

public class SSOLookupMessage extends Message {

  public static final String ACTION = "lookup";

  public final String code;


  public SSOLookupMessage(String code) {
    super(MessageType.sso, ACTION);
    this.code = code;
  }

}
