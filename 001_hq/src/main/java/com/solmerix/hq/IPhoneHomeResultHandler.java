/*
 * Callback that receives the result produced by the phone-home service.
 */
package com.solmerix.hq;

import com.solmerix.hq.system.PhoneHomeService;

public interface IPhoneHomeResultHandler {
    void handleResult(PhoneHomeService.PhoneHomeResult phResult);
}
