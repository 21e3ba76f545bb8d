/*
 * Turns a stored name into a checklist entry source constant, falling back to DEFAULT.
 */
package ca.raltenix.worksheets.enums;

public enum ChecklistEntrySourceEnum {
    DEFAULT,
    PROBE,
    IR_SENSOR,
    MANUAL_ENTRY;

    public static ChecklistEntrySourceEnum fromString(final String value) {
        ChecklistEntrySourceEnum retValue;
        // valueOf throws NullPointerException on null, so null is handled first; names are
        // case-sensitive, so "probe" also yields DEFAULT.
        if (value == null) {
            retValue = DEFAULT;
        } else {
            try {
                retValue = valueOf(value);
            } catch (IllegalArgumentException e) {
                retValue = DEFAULT; // Ignore unknown enum and assume default type
            }
        }
        return retValue;
    }
}
