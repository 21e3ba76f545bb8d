/*
 * Extends the temperature item summary with the resolved range object, so callers can classify
 * readings without looking the range up by id.
 */
package ca.raltenix.worksheets.dto;

public class TemperatureItemSummaryFull extends TemperatureItemSummary {
    private TemperatureRangeSummaryFull temperatureRange;

    public TemperatureItemSummaryFull(TemperatureItemSummary temperatureItemSummary, TemperatureRangeSummaryFull temperatureRangeSummary) {
        // Copies the three ids from an existing summary and pairs them with the given range.
        this(temperatureItemSummary.getId(), temperatureItemSummary.getChecklistItemId(), temperatureItemSummary.getTemperatureRangeId(), temperatureRangeSummary);
    }

    public TemperatureItemSummaryFull(Long id, Long checklistItemId, Long temperatureRangeId, TemperatureRangeSummaryFull temperatureRangeSummary) {
        super(id, checklistItemId, temperatureRangeId);
        this.temperatureRange = temperatureRangeSummary;
    }

    public TemperatureRangeSummaryFull getTemperatureRange() {
        return temperatureRange;
    }
}
