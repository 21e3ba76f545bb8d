/*
 * Read-only link from a temperature item to its checklist item and to the id of the temperature
 * range used to judge it.
 */
package ca.raltenix.worksheets.dto;

public class TemperatureItemSummary {
    private Long id;
    private Long checklistItemId;
    private Long temperatureRangeId;

    public TemperatureItemSummary(Long id, Long checklistItemId, Long temperatureRangeId) {
        this.id = id;
        this.checklistItemId = checklistItemId;
        this.temperatureRangeId = temperatureRangeId;
    }

    public Long getId() {
        return id;
    }

    public Long getChecklistItemId() {
        return checklistItemId;
    }

    public Long getTemperatureRangeId() {
        return temperatureRangeId;
    }
}
