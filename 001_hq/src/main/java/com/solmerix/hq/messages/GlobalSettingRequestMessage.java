/*
 * Service request that either updates or reads one global setting. The constructor used decides
 * the operation.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.GlobalSetting;

public class GlobalSettingRequestMessage extends Message {

    public static final String ACTION = "globalSetting";
    public enum Operation { UPDATE, GET }

    public final GlobalSetting key;
    public final String value;
    public final Operation op;

    /**
     * Two-argument form. op is set to UPDATE and the given value is stored.
     */
    public GlobalSettingRequestMessage(GlobalSetting key, String value) {
        super(MessageType.service, ACTION);
        this.key = key;
        this.value = value;
        this.op = Operation.UPDATE;
    }

    /**
     * Key-only form. op is set to GET and value is null.
     */
    public GlobalSettingRequestMessage(GlobalSetting key) {
        super(MessageType.service, ACTION);
        this.key = key;
        this.value = null;
        this.op = Operation.GET;
    }


}
