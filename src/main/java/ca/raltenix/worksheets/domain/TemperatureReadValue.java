package ca.raltenix.worksheets.domain;

import java.math.BigDecimal;

/**
 * A single temperature reading under a TemperatureItemRead. It holds the value, the time it was
 * taken, flags and an optional action.
 */
public class TemperatureReadValue extends AbstractEntity {

    private BigDecimal temperature;
    private Long temperatureItemReadId;
    /**
     * Epoch milliseconds as a Long, so it may be null when no time is known.
     */
    private Long readingDateMillis;
    /**
     * Marked readings stay stored; this flag only records the discard.
     */
    private boolean discarded;
    private boolean inRange;
    private Long actionId;
    private Long actionParameterId;
    /**
     * This is free text and may be null when the reading was not skipped.
     */
    private String skipReason;
    private String note;
    private String source;

    /**
     * Both flags start false and every other field starts as null.
     */
    public TemperatureReadValue() {
        this(null, null, null, null, false, false, null, null, null, null, null);
    }

    /**
     * The parameter order differs from the field order: inRange comes before discarded, so take
     * care with two adjacent booleans.
     */
    public TemperatureReadValue(Long id,
            Long temperatureItemReadId,
            BigDecimal temperature,
            Long readingDateMillis,
            boolean inRange,
            boolean discarded,
            Long actionId,
            Long actionParameterId,
            String skipReason,
            String note,
            String source) {
        super(id);
        this.temperature = temperature;
        this.temperatureItemReadId = temperatureItemReadId;
        this.readingDateMillis = readingDateMillis;
        this.discarded = discarded;
        this.inRange = inRange;
        this.actionId = actionId;
        this.actionParameterId = actionParameterId;
        this.skipReason = skipReason;
        this.note = note;
        this.source = source;
    }

    /**
     *
     * @return the temperatureItemReadId
     */
    public Long getTemperatureItemReadId() {
        return temperatureItemReadId;
    }

    /**
     *
     * @param temperatureItemReadId the temperatureItemReadId to set
     */
    public void setTemperatureItemReadId(Long temperatureItemReadId) {
        this.temperatureItemReadId = temperatureItemReadId;
    }

    /**
     * @return the temperature
     */
    public BigDecimal getTemperature() {
        return temperature;
    }

    /**
     * @param temperature the temperature to set
     */
    public void setTemperature(BigDecimal temperature) {
        this.temperature = temperature;
    }

    /**
     * @return the readingDateMillis
     */
    public Long getReadingDateMillis() {
        return readingDateMillis;
    }

    /**
     * @param readingDateMillis the readingDateMillis to set
     */
    public void setReadingDateMillis(Long readingDateMillis) {
        this.readingDateMillis = readingDateMillis;
    }

    /**
     * @return the discarded
     */
    public boolean isDiscarded() {
        return discarded;
    }

    /**
     * @param discarded the discarded to set
     */
    public void setDiscarded(boolean discarded) {
        this.discarded = discarded;
    }

    /**
     * @return the inRange
     */
    public boolean isInRange() {
        return inRange;
    }

    /**
     * @param inRange the inRange to set
     */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /**
     * @return the skipReason
     */
    public String getSkipReason() {
        return skipReason;
    }

    /**
     * @param skipReason the skipReason to set
     */
    public void setSkipReason(String skipReason) {
        this.skipReason = skipReason;
    }

    /**
     * @return the note
     */
    public String getNote() {
        return note;
    }

    /**
     * @param note the note to set
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * @return the actionId
     */
    public Long getActionId() {
        return actionId;
    }

    /**
     * @param actionId the actionId to set
     */
    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    /**
     * @return the actionParameterId
     */
    public Long getActionParameterId() {
        return actionParameterId;
    }

    /**
     * @param actionParameterId the actionParameterId to set
     */
    public void setActionParameterId(Long actionParameterId) {
        this.actionParameterId = actionParameterId;
    }

    /**
     * @return the source
     */
    public String getSource() {
        return source;
    }

    /**
     * @param source the source to set
     */
    public void setSource(String source) {
        this.source = source;
    }
}
