/*
 * Defines probe read modes, each with a numeric id and the TemperatureProbeReadSettings constant
 * it uses. A mode comes from a stored id via getById or from a name via fromString, which defaults
 * to MEDIUM.
 */
package ca.raltenix.worksheets.enums;

import ca.raltenix.worksheets.support.TemperatureProbeReadSettings;
import ca.raltenix.worksheets.util.Identifiable;
import ca.raltenix.worksheets.util.IdentifiableUtils;

import java.util.Map;

public enum ProbeModeEnum implements Identifiable<Integer> {
    /**
     * INSTANT carries no settings, so getProbeSettings returns null for it and callers must handle
     * that case.
     */
    INSTANT(0, null), LOW(1, TemperatureProbeReadSettings.LOW), MEDIUM(2, TemperatureProbeReadSettings.MEDIUM), HIGH(3, TemperatureProbeReadSettings.HIGH);

    private static Map<Integer, ProbeModeEnum> typesById = IdentifiableUtils.mapById(values());

    private Integer id;
    private TemperatureProbeReadSettings probeSettings;

    private ProbeModeEnum(final Integer id, final TemperatureProbeReadSettings probeSettings) {
        this.id = id;
        this.probeSettings = probeSettings;
    }

    public static ProbeModeEnum getById(final Integer id) {
        return typesById.get(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

    public static ProbeModeEnum fromString(final String value) {
        ProbeModeEnum retValue;

        // valueOf throws NullPointerException for null, hence the separate check; an unknown name
        // such as "FAST" also gives MEDIUM.
        if (value == null) {
            retValue = MEDIUM; // Default to medium
        } else {
            try {
                retValue = valueOf(value);
            } catch (IllegalArgumentException e) {
                retValue = MEDIUM; // Ignore unknown enum and assume medium type
            }
        }

        return retValue;
    }

    public TemperatureProbeReadSettings getProbeSettings() {
        return probeSettings;
    }
}
