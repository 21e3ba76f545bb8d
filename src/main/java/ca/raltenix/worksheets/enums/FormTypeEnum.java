/*
 * Defines two form types, CHECKLIST with id 1 and SPOT_CHECK with id 2, found by id through
 * getById or by constant name through fromString.
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum FormTypeEnum implements Identifiable<Integer> {
    CHECKLIST(1), SPOT_CHECK(2);

    private static Map<Integer, FormTypeEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;

    private FormTypeEnum(final Integer id) {
        this.id = id;
    }

    public static FormTypeEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

    public static FormTypeEnum fromString(final String value) {
        FormTypeEnum retValue;
        // Null and unmatched names both fall back to CHECKLIST. Matching is exact and
        // case-sensitive, so "spot_check" gives CHECKLIST while "SPOT_CHECK" gives SPOT_CHECK.
        if (value == null) {
            retValue = CHECKLIST;
        } else {
            try {
                retValue = valueOf(value);
            } catch (IllegalArgumentException e) {
                retValue = CHECKLIST; // Ignore unknown enum and assume default form type
            }
        }
        return retValue;
    }
}
