/*
 * Enumerates settings that accept only a fixed set of string values, each constant listing its
 * allowed values and checking candidates against them.
 */
package com.solmerix.hq;

import java.util.Arrays;

public enum GlobalSetting {
    MetricsDisplayMode("af_grade", "friendly_emoji"),
    ;

    private String[] acceptableValues;

    private GlobalSetting(String... acceptableValues) {
        this.acceptableValues = acceptableValues;
    }

    /**
     * Returns null when newValue equals one of the accepted values, otherwise an error message
     * listing them; a null newValue never matches, so it is always rejected.
     */
    public String hasError(String newValue) {

        if (acceptableValues != null && acceptableValues.length > 0) {
            for (String acceptableValue : acceptableValues) {
                if (acceptableValue.equals(newValue)) {
                    return null;
                }
            }
        }

        return "[" + newValue + "] is invalid, must be one of " + Arrays.asList(acceptableValues);
    }
}
