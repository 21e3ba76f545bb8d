/*
 * Defines four schedule states, each with a numeric id and a currentlyValid flag. A state is
 * looked up by id through getById or by constant name through fromString, which falls back to
 * UNSCHEDULED.
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum FormScheduleStateEnum implements Identifiable<Integer> {
    /**
     * Only NOT_IN_PROGRESS has currentlyValid false; the other three report true from
     * isCurrentlyValid.
     */
    UNSCHEDULED(1, true), IN_PROGRESS(2, true), ENDING_SOON(3, true), NOT_IN_PROGRESS(4, false);

    private static Map<Integer, FormScheduleStateEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;
    private boolean currentlyValid;

    private FormScheduleStateEnum(final Integer id, final boolean currentlyValid) {
        this.id = id;
        this.currentlyValid = currentlyValid;
    }

    public static FormScheduleStateEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

    public static FormScheduleStateEnum fromString(final String value) {
        FormScheduleStateEnum retValue;
        // valueOf throws NullPointerException for null, so null is checked first. Because the
        // fallback is UNSCHEDULED, a missing or misspelled name such as "ENDING" still reports
        // currentlyValid true.
        if (value == null) {
            retValue = UNSCHEDULED;
        } else {
            try {
                retValue = valueOf(value);
            } catch (IllegalArgumentException e) {
                retValue = UNSCHEDULED; // Ignore unknown enum and assume unscheduled type
            }
        }
        return retValue;
    }

    public boolean isCurrentlyValid() {
        return currentlyValid;
    }
}
