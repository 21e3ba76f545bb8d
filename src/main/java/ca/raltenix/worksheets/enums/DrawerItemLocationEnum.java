/*
 * Defines four drawer locations numbered 0 to 3 in declaration order; getById maps a stored number
 * back to its constant, for example 2 to SPOT_CHECK, through a map built once from values().
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum DrawerItemLocationEnum implements Identifiable<Integer> {
    TODO(0), ALL(1), SPOT_CHECK(2), UTILITIES(3);

    private static Map<Integer, DrawerItemLocationEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;

    private DrawerItemLocationEnum(final Integer id) {
        this.id = id;
    }

    public static DrawerItemLocationEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

}
