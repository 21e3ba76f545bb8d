/*
 * Defines seven form item kinds numbered 0 to 6 in declaration order; getById turns a stored
 * number back into its kind, for example 5 to TEMPERATURE_POWER, through a map built once from
 * values().
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum FormItemTypeEnum implements Identifiable<Integer> {
    TEMPERATURE(0), CHECKBOX(1), TEXT_BOX(2), STATIC_TEXT(3),
    VALUE_LIST(4), TEMPERATURE_POWER(5), IMAGE(6);

    private static Map<Integer, FormItemTypeEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;

    private FormItemTypeEnum(final Integer id) {
        this.id = id;
    }

    public static FormItemTypeEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

}
