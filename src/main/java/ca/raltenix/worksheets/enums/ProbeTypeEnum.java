/*
 * Defines probe types with ids 1 to 3, found by id through getById or by constant name through
 * fromString.
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum ProbeTypeEnum implements Identifiable<Integer> {
    BLUETHERM_BT(1), BLUETHERM_BLE(2), IR_SENSOR(3);

    private static Map<Integer, ProbeTypeEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;

    private ProbeTypeEnum(final Integer id) {
        this.id = id;
    }

    public static ProbeTypeEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

    public static ProbeTypeEnum fromString(final String value) {
        ProbeTypeEnum retValue;
        // Null and unmatched names both fall back to BLUETHERM_BLE, not BLUETHERM_BT, even though
        // BLUETHERM_BT has the lower id. valueOf needs the exact name, so "ir_sensor" also gives
        // BLUETHERM_BLE.
        if (value == null) {
            retValue = BLUETHERM_BLE;
        } else {
            try {
                retValue = valueOf(value);
            } catch (IllegalArgumentException e) {
                retValue = BLUETHERM_BLE; // Ignore unknown enum and assume bluetherm
            }
        }
        return retValue;
    }
}
