/*
 * Service reply about a global setting. It carries the key, a value and an error text, all copied
 * straight from the constructor with nothing making them exclusive.
 */
package com.solmerix.hq.messages;

import com.solmerix.hq.GlobalSetting;

public class GlobalSettingResponseMessage extends Message {

    public static final String ACTION = "globalSettingResponse";
    public final GlobalSetting key;
    public final String value;
    public final String errorMessage;

    public GlobalSettingResponseMessage(GlobalSetting key, String value, String errorMessage) {
        super(MessageType.service, ACTION);
        this.key = key;
        this.value = value;
        this.errorMessage = errorMessage;
    }
}
