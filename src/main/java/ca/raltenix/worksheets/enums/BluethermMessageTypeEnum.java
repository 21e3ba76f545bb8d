/*
 * Names message types with the integer code each is keyed by. getId turns a constant into its code
 * and getById turns a code back into a constant.
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum BluethermMessageTypeEnum implements Identifiable<Integer> {
    /**
     * Codes fall in three separate ranges, 1 to 13, 240 and 241, and 50 to 55, so they are not
     * contiguous and a code such as 14 has no constant.
     */
    CONNECT(1), SET_MESSENGER(2), REMOVE_MESSENGER(3),
    DISCONNECT(4), SET_1_NAME(5), SET_1_HIGH_LIMIT(6),
    SET_1_LOW_LIMIT(7), SET_1_TRIM(8), SET_2_NAME(9),
    SET_2_HIGH_LIMIT(10), SET_2_LOW_LIMIT(11), SET_2_TRIM(12),
    SET_UPDATE_INTERVAL(13), START_READING(240), STOP_READING(241),
    CONNECTED_TO_PROBE(50), PROBE_BUTTON_PRESSED(51), PROBE_SHUTTING_DOWN(52),
    NEW_READING(53), DISCONNECTED(54), CONNECTED_FAILED(55);

    private static Map<Integer, BluethermMessageTypeEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;

    private BluethermMessageTypeEnum(final Integer id) {
        this.id = id;
    }

    public static BluethermMessageTypeEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

}
