/*
 * Defines three states, COMPLETE, IN_PROGRESS and ABANDONED, with ids 1 to 3, found by id via
 * getById or by constant name via fromString.
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum StateTypeEnum implements Identifiable<Integer> {
    COMPLETE(1), IN_PROGRESS(2), ABANDONED(3);

    private static Map<Integer, StateTypeEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;

    private StateTypeEnum(final Integer id) {
        this.id = id;
    }

    public static StateTypeEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

    public static StateTypeEnum fromString(final String value) {
        StateTypeEnum retValue;
        // A null or unmatched name yields IN_PROGRESS. valueOf matches exact constant names, so
        // "DONE" or "complete" becomes IN_PROGRESS rather than COMPLETE.
        if (value == null) {
            retValue = IN_PROGRESS;
        } else {
            try {
                retValue = valueOf(value);
            } catch (IllegalArgumentException e) {
                retValue = IN_PROGRESS; // Ignore unknown enum and assume in progress state
            }
        }
        return retValue;
    }
}
