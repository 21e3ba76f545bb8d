/*
 * Classifies a temperature against a range's bands. The first in-range band becomes the good
 * range, which drives the COLD, GOOD or HOT result. Separately, the first band in list order whose
 * contains accepts the temperature supplies the action. Both results are returned together as a
 * TemperatureState.
 */
package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.enums.TemperatureStateEnum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TemperatureRangeSummaryFull extends TemperatureRangeSummary {
    private static final String LOG = "TemperatureRangeSummaryFull";
    private TemperatureRangePartSummary goodRange;
    private List<TemperatureRangePartSummaryFull> ranges;

    public TemperatureRangeSummaryFull(TemperatureRangeSummary temperatureRangeSummary, List<TemperatureRangePartSummaryFull> ranges) {
        this(temperatureRangeSummary.getId(), temperatureRangeSummary.getFormId(), temperatureRangeSummary.getName(), ranges);
    }

    public TemperatureRangeSummaryFull(Long id, Long formId, String name, List<TemperatureRangePartSummaryFull> ranges) {
        super(id, formId, name);
        // A null band list becomes empty, which leaves goodRange null, so every classification is
        // UNKNOWN and no action is found.
        this.ranges = ranges == null ? new ArrayList<TemperatureRangePartSummaryFull>() : ranges;
        for (TemperatureRangePartSummaryFull part : this.ranges) {
            if (part.isInRange()) {
                this.goodRange = part;
                break;
            }
        }
    }

    public TemperatureRangePartSummary getGoodRange() {
        return goodRange;
    }

    /**
     * The state and the action are worked out independently, so the state can be known while the
     * action is null when no band matches.
     */
    public TemperatureState getTemperatureState(BigDecimal temperature) {
        TemperatureStateEnum stateValue = getTemperatureStateValue(temperature);
        TemperatureRangePartSummaryFull matchedPart = null;
        for (TemperatureRangePartSummaryFull part : ranges) {
            if (part.contains(temperature)) {
                matchedPart = part;
                break;
            }
        }
        final ActionSummaryFull action = matchedPart == null ? null : matchedPart.getAction();
        return new TemperatureState(stateValue, action);
    }

    private TemperatureStateEnum getTemperatureStateValue(BigDecimal temperature) {
        if (temperature == null) {
            return TemperatureStateEnum.UNKNOWN;
        }

        if (goodRange == null) {
            return TemperatureStateEnum.UNKNOWN;
        }

        // With no lower bound, only an upper bound can make the reading HOT, and a reading equal
        // to it counts as HOT; example: end 4 gives HOT for 4 and GOOD for 3.9. With both bounds
        // null every temperature is GOOD.
        if (goodRange.getStartTemperature() == null) {
            return goodRange.getEndTemperature() != null && goodRange.getEndTemperature().compareTo(temperature) <= 0
                    ? TemperatureStateEnum.HOT
                    : TemperatureStateEnum.GOOD;
        } else if (goodRange.getEndTemperature() == null) {
            // With no upper bound, a reading at or below the lower bound is COLD; example: start 0
            // gives COLD for 0 and GOOD for 0.1.
            return goodRange.getStartTemperature() != null && goodRange.getStartTemperature().compareTo(temperature) >= 0
                    ? TemperatureStateEnum.COLD
                    : TemperatureStateEnum.GOOD;
        } else {
            // With both bounds, the endpoints themselves are GOOD; example, range 0 to 4: -1 is
            // COLD, 0 and 4 are GOOD, 4.5 is HOT.
            return goodRange.getStartTemperature().compareTo(temperature) > 0
                    ? TemperatureStateEnum.COLD
                    : goodRange.getEndTemperature().compareTo(temperature) < 0
                    ? TemperatureStateEnum.HOT
                    : TemperatureStateEnum.GOOD;
        }
    }

}
