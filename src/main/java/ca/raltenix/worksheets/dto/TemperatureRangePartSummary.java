/*
 * One band of a temperature range, with optional bounds, a flag for whether the band counts as in
 * range, and the action id tied to it. contains decides whether a temperature falls in the band,
 * and TemperatureRangeSummaryFull uses it to pick an action.
 */
package ca.raltenix.worksheets.dto;

import java.math.BigDecimal;

public class TemperatureRangePartSummary {
    private Long id;
    private Long temperatureRangeId;
    private BigDecimal startTemperature;
    private BigDecimal endTemperature;
    private boolean inRange;
    private Long actionId;

    public TemperatureRangePartSummary(Long id, Long temperatureRangeId, BigDecimal startTemperature, BigDecimal endTemperature, boolean inRange, Long actionId) {
        this.id = id;
        this.temperatureRangeId = temperatureRangeId;
        this.startTemperature = startTemperature;
        this.endTemperature = endTemperature;
        this.inRange = inRange;
        this.actionId = actionId;
    }

    public BigDecimal getStartTemperature() {
        return startTemperature;
    }

    public BigDecimal getEndTemperature() {
        return endTemperature;
    }

    public boolean isInRange() {
        return inRange;
    }

    public boolean contains(BigDecimal temperature) {
        // A missing temperature never matches any band.
        if (temperature == null) {
            return false;
        }

        BigDecimal start = startTemperature == null ? BigDecimal.valueOf(Long.MIN_VALUE) : startTemperature;
        BigDecimal end = endTemperature == null ? BigDecimal.valueOf(Long.MAX_VALUE) : endTemperature;

        // In-range bands include their endpoints; other bands exclude them. Example: an in-range
        // band from 0 to 4 contains both 0 and 4, while an out-of-range band from 4 to 10 rejects
        // 4 and accepts 4.01, so a boundary reading matches the in-range band.
        if (inRange) {
            return !(start.compareTo(temperature) > 0 || end.compareTo(temperature) < 0);
        } else {
            return !(start.compareTo(temperature) >= 0 || end.compareTo(temperature) <= 0);
        }
    }

    public Long getActionId() {
        return actionId;
    }

    public Long getId() {
        return id;
    }

    public Long getTemperatureRangeId() {
        return temperatureRangeId;
    }
}
