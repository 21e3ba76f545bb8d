package ca.raltenix.worksheets.enums;

/**
 * unknown is the catch-all result for an unrecognised push name.
 */
public enum PushDetailType {
    OUTSTANDING_MESSAGE, SYNC_REQUEST, unknown;

    /**
     * An unrecognised or missing name maps to unknown instead of throwing.
     */
    public static PushDetailType fromString(final String value) {
        PushDetailType retValue;
        try {
            retValue = valueOf(value);
        } catch (IllegalArgumentException | NullPointerException e) {
            retValue = unknown; // Ignore unknown enum
        }
        return retValue;
    }
}
