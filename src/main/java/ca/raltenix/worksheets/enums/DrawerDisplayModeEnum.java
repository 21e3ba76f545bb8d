/*
 * Defines three display modes numbered from 0, with SEPARATE as 0; getId gives the number to store
 * and getById turns it back into the constant through a map built once from values().
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum DrawerDisplayModeEnum implements Identifiable<Integer> {
    SEPARATE(0), ALWAYS(1), NEVER(2);

    private static Map<Integer, DrawerDisplayModeEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;

    private DrawerDisplayModeEnum(final Integer id) {
        this.id = id;
    }

    public static DrawerDisplayModeEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

}
