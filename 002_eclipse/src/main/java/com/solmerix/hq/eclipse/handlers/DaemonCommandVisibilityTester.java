/*
 * Reports whether daemon commands should be offered, based on the system mode set for the global
 * context.
 */
package com.solmerix.hq.eclipse.handlers;

import com.solmerix.hq.eclipse.CodeInsightsCore;
import com.solmerix.hq.model.SystemMode;
import com.solmerix.hq.system.SystemSetupService;

public class DaemonCommandVisibilityTester {
    public static boolean isVisible() {
        SystemMode systemMode = SystemSetupService.forContext(CodeInsightsCore.GLOBAL_CONTEXT).getSystemMode();
        // Any other mode, including null, yields true.
        if (systemMode == SystemMode.COLLAB_FREE) return false;
        return true;
    }
}
