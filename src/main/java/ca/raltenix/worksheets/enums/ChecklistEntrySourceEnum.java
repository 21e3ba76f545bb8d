package ca.raltenix.worksheets.enums;

public enum ChecklistEntrySourceEnum {
    DEFAULT,
    PROBE,
    IR_SENSOR,
    MANUAL_ENTRY;

    /**
     * Never returns null: a null or unrecognised name yields DEFAULT, so bad stored values degrade
     * silently.
     */
    public static ChecklistEntrySourceEnum fromString(final String value) {
        ChecklistEntrySourceEnum cese;
        if (value == null) {
            cese = DEFAULT;
        } else {
            try {
                cese = valueOf(value);
            } catch (IllegalArgumentException e) {
                cese = DEFAULT; // Ignore unknown enum and assume default type
            }
        }
        return cese;
    }
}
