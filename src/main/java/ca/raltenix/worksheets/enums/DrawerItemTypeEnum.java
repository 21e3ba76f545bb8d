/*
 * Defines five drawer item kinds numbered 0 to 4 in declaration order; getById maps a stored
 * number back to its constant, for example 4 to HEADER, using a map built once from every
 * constant.
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum DrawerItemTypeEnum implements Identifiable<Integer> {
    PROCEDURE(0), USER(1), SYNC(2), OUTSTANDING(3), HEADER(4);

    private static Map<Integer, DrawerItemTypeEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;

    private DrawerItemTypeEnum(final Integer id) {
        this.id = id;
    }

    public static DrawerItemTypeEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

}
