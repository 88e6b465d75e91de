/*
 * Callback notified with the new system setup whenever it changes.
 */
package com.solmerix.hq;

import com.solmerix.hq.model.SystemSetup;

public interface ISystemSetupListener {
    void setupChanged(SystemSetup result);
}
