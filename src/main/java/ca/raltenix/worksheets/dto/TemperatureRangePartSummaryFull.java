/*
 * Extends a range band with its resolved action, so the band that matches a reading can give the
 * action directly.
 */
package ca.raltenix.worksheets.dto;

import java.math.BigDecimal;

public class TemperatureRangePartSummaryFull extends TemperatureRangePartSummary {

    private ActionSummaryFull action;

    public TemperatureRangePartSummaryFull(TemperatureRangePartSummary part, ActionSummaryFull action) {
        // Copies every field of the given band and attaches the action.
        this(part.getId(), part.getTemperatureRangeId(), part.getStartTemperature(), part.getEndTemperature(), part.isInRange(), part.getActionId(), action);
    }

    public TemperatureRangePartSummaryFull(Long id, Long temperatureRangeId, BigDecimal startTemperature, BigDecimal endTemperature, boolean inRange, Long actionId, ActionSummaryFull action) {
        super(id, temperatureRangeId, startTemperature, endTemperature, inRange, actionId);
        this.action = action;
    }

    public ActionSummaryFull getAction() {
        return action;
    }
}
