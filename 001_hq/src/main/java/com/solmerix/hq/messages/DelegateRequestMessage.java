/*
 * Service request that holds a path, a method name and a body string, each stored as given with no
 * checks.
 */
package com.solmerix.hq.messages;

public class DelegateRequestMessage extends Message {

    public static final String ACTION = "delegate";
    public final String path;
    public final String method;
    public final String body;

    public DelegateRequestMessage(String path, String method, String body) {
        super(MessageType.service, ACTION);
        this.path = path;
        this.method = method;
        this.body = body;
    }
}
