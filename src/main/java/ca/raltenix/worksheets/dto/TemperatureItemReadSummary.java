/*
 * Flattens a domain TemperatureItemRead into a single summary. The ids are copied directly. The
 * temperature, time, action, skip reason and note come only from the last entry in the read's
 * value list, and earlier entries are ignored. The no-argument constructor leaves every field
 * null.
 */
package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.domain.TemperatureItemRead;
import ca.raltenix.worksheets.domain.TemperatureReadValue;

import java.math.BigDecimal;

public class TemperatureItemReadSummary {
    private Long id;
    private Long procedureLogEntryId;
    private Long temperatureItemId;

    private BigDecimal value;
    private Long readingDateMillis;
    private Long actionId;
    private Long actionParameterId;
    private String skipReason;
    private String note;

    public TemperatureItemReadSummary() {}

    public TemperatureItemReadSummary(TemperatureItemRead temperatureItemRead) {
        this.id = temperatureItemRead.getId();
        this.procedureLogEntryId = temperatureItemRead.getProcedureLogEntryId();
        this.temperatureItemId = temperatureItemRead.getTemperatureItemId();
        // A null or empty value list leaves all reading fields null, so getValue and
        // getReadingDateMillis can return null for a read that has ids.
        if (temperatureItemRead.getTemperatureReadValues() != null && !temperatureItemRead.getTemperatureReadValues().isEmpty()) {
            final int size = temperatureItemRead.getTemperatureReadValues().size();
            // The last element is taken as the current value; for example, with three values the
            // entry at index 2 is used.
            final TemperatureReadValue readValue = temperatureItemRead.getTemperatureReadValues().get(size - 1);

            this.value = readValue.getTemperature();
            this.readingDateMillis = readValue.getReadingDateMillis();
            this.actionId = readValue.getActionId();
            this.actionParameterId = readValue.getActionParameterId();
            this.skipReason = readValue.getSkipReason();
            this.note = readValue.getNote();
        } else {
            this.value = null;
            this.readingDateMillis = null;
            this.actionId = null;
            this.actionParameterId = null;
            this.skipReason = null;
            this.note = null;
        }

    }

    public Long getId() {
        return id;
    }

    public Long getProcedureLogEntryId() {
        return procedureLogEntryId;
    }

    public Long getTemperatureItemId() {
        return temperatureItemId;
    }

    public BigDecimal getValue() {
        return value;
    }

    public Long getReadingDateMillis() {
        return readingDateMillis;
    }

    public Long getActionId() {
        return actionId;
    }

    public String getSkipReason() {
        return skipReason;
    }

    public String getNote() {
        return note;
    }

    public Long getActionParameterId() {
        return actionParameterId;
    }
}
