/*
 * Three system modes with no behaviour or data attached.
 */
package com.solmerix.hq.model;

public enum SystemMode {
    COLLAB_FREE, FULL_SUITE, INTEL_ONLY
}
