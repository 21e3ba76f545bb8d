/*
 * Describes one band of a temperature range: start and end temperatures as BigDecimal, whether
 * that band counts as in range, and an action id, all tied to a parent range by
 * temperatureRangeId. It is a plain holder with no checks, so nothing here orders the bounds or
 * requires them, and either bound may be null.
 */
package ca.raltenix.worksheets.domain;

import java.math.BigDecimal;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class TemperatureRangePart extends AbstractEntity {

    private Long temperatureRangeId;
    /**
     * Bounds are kept as given, scale included, and nothing here compares them.
     */
    private BigDecimal startTemperature;
    private BigDecimal endTemperature;
    private boolean inRange;
    /**
     * Stays null unless set, as in the no-argument form.
     */
    private Long actionId;

    public TemperatureRangePart() {
        // Because inRange is a primitive, the no-argument form sets it to false rather than null,
        // while the other fields start null.
        this(null, null, null, null, false, null);
    }

    /**
     * Arguments follow the field order: id, parent range id, start, end, inRange, actionId.
     */
    public TemperatureRangePart(Long id, Long temperatureRangeId, BigDecimal startTemperature, BigDecimal endTemperature, boolean inRange, Long actionId) {
        super(id);
        this.temperatureRangeId = temperatureRangeId;
        this.startTemperature = startTemperature;
        this.endTemperature = endTemperature;
        this.inRange = inRange;
        this.actionId = actionId;
    }

    /**
     * @return the startTemperature
     */
    public BigDecimal getStartTemperature() {
        return startTemperature;
    }

    /**
     * @param startTemperature the startTemperature to set
     */
    public void setStartTemperature(BigDecimal startTemperature) {
        this.startTemperature = startTemperature;
    }

    /**
     * @return the endTemperature
     */
    public BigDecimal getEndTemperature() {
        return endTemperature;
    }

    /**
     * @param endTemperature the endTemperature to set
     */
    public void setEndTemperature(BigDecimal endTemperature) {
        this.endTemperature = endTemperature;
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
     * Includes every field, the parent range id among them, so logs show which range a part
     * belongs to.
     */
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("id", getId());
        builder.append("temperatureRangeId", temperatureRangeId);
        builder.append("startTemperature", startTemperature);
        builder.append("endTemperature", endTemperature);
        builder.append("inRange", inRange);
        builder.append("actionId", actionId);

        return builder.toString();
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
     * @return the temperatureRangeId
     */
    public Long getTemperatureRangeId() {
        return temperatureRangeId;
    }

    /**
     * @param temperatureRangeId the temperatureRangeId to set
     */
    public void setTemperatureRangeId(Long temperatureRangeId) {
        this.temperatureRangeId = temperatureRangeId;
    }

}
