/*
 * Values of a message's type field; MessageHandler routes only setup and service.
 */
package com.solmerix.hq.messages;

public enum MessageType {
    setup,
    service,
    sso,
    auth
}
