/*
 * Defines three comparison modes, BEFORE, AFTER and DURING, numbered 1 to 3, with getById mapping
 * a stored number back to its constant through a map built from all constants at class load.
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum DateRangeCompareEnum implements Identifiable<Integer> {
    BEFORE(1), AFTER(2), DURING(3);

    private static Map<Integer, DateRangeCompareEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;

    private DateRangeCompareEnum(final Integer id) {
        this.id = id;
    }

    public static DateRangeCompareEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

}
