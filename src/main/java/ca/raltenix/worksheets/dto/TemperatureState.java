/*
 * Read-only pair of a temperature classification and the action of the band that matched, where
 * the action may be null.
 */
package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.enums.TemperatureStateEnum;

public class TemperatureState {
    private TemperatureStateEnum state;
    private ActionSummaryFull action;

    public TemperatureState(TemperatureStateEnum state, ActionSummaryFull action) {
        this.state = state;
        this.action = action;
    }

    public TemperatureStateEnum getState() {
        return state;
    }

    public ActionSummaryFull getAction() {
        return action;
    }

}
