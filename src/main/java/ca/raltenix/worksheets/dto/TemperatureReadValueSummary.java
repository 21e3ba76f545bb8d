/*
 * Summary of one temperature reading. It can be built from a plain field list or from a domain
 * TemperatureReadValue, and both constructors assign through one shared init so they set the same
 * fields. The domain constructor converts its source string with
 * ChecklistEntrySourceEnum.fromString. The skip reason is stored as a string and only turned into
 * an enum when getSkipReasonEnum is called.
 */
package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.domain.TemperatureReadValue;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;
import ca.raltenix.worksheets.enums.SkipReasonEnum;

import java.math.BigDecimal;

public class TemperatureReadValueSummary {
    private Long id;
    private Long temperatureItemReadId;
    private BigDecimal temperature;
    private Long readingDateMillis;
    private boolean discarded;
    private boolean inRange;
    private Long actionId;
    private String skipReason;
    private String note;
    private ChecklistEntrySourceEnum source;

    public TemperatureReadValueSummary(Long id, Long temperatureItemReadId, BigDecimal temperature,
                                       Long readingDateMillis, boolean discarded, boolean inRange,
                                       Long actionId, String skipReason, String note) {
        // Instances built this way have no source.
        init(id, temperatureItemReadId, temperature, readingDateMillis, discarded, inRange,
                actionId, skipReason, note, null);
    }

    public TemperatureReadValueSummary(TemperatureReadValue readValue) {
        final ChecklistEntrySourceEnum source = ChecklistEntrySourceEnum.fromString(readValue.getSource());
        init(readValue.getId(), readValue.getTemperatureItemReadId(), readValue.getTemperature(),
                readValue.getReadingDateMillis(), readValue.isDiscarded(), readValue.isInRange(),
                readValue.getActionId(), readValue.getSkipReason(), readValue.getNote(), source);
    }

    /**
     * Sole assignment point for all fields, so a field added here is set by both constructors.
     */
    private void init(Long id, Long temperatureItemReadId, BigDecimal temperature,
                      Long readingDateMillis, boolean discarded, boolean inRange,
                      Long actionId, String skipReason, String note, ChecklistEntrySourceEnum source) {
        this.id = id;
        this.temperatureItemReadId = temperatureItemReadId;
        this.temperature = temperature;
        this.readingDateMillis = readingDateMillis;
        this.discarded = discarded;
        this.inRange = inRange;
        this.actionId = actionId;
        this.skipReason = skipReason;
        this.note = note;
        this.source = source;
    }

    public Long getId() {
        return id;
    }

    public Long getTemperatureItemReadId() {
        return temperatureItemReadId;
    }

    public BigDecimal getTemperature() {
        return temperature;
    }

    public Long getReadingDateMillis() {
        return readingDateMillis;
    }

    public boolean isDiscarded() {
        return discarded;
    }

    public boolean isInRange() {
        return inRange;
    }

    public Long getActionId() {
        return actionId;
    }

    public String getSkipReason() {
        return skipReason;
    }

    public SkipReasonEnum getSkipReasonEnum() {
        // Enum valueOf needs the exact constant name and throws IllegalArgumentException for any
        // other non-null string; null maps to null.
        return skipReason == null ? null : SkipReasonEnum.valueOf(skipReason);
    }

    public String getNote() {
        return note;
    }

    public ChecklistEntrySourceEnum getSource() {
        return source;
    }
}
