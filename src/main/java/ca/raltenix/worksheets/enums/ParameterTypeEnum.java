/*
 * Defines parameter flags read by name, with unmatched names mapped to the lowercase unknown
 * constant.
 */
package ca.raltenix.worksheets.enums;

public enum ParameterTypeEnum {
    REQUIRED, ITALIC, BOLD, LARGE, ITEM, DEFAULT_VALUE, ALLOW_PROBE, HIDE_TEMP, unknown;

    public static ParameterTypeEnum fromString(final String value) {
        ParameterTypeEnum retValue;
        // Only IllegalArgumentException is caught, so value must be non-null. Matching is
        // case-sensitive, so "bold" gives unknown.
        try {
            retValue = valueOf(value);
        } catch (IllegalArgumentException e) {
            retValue = unknown; // Ignore unknown enum
        }
        return retValue;
    }
}
