/*
 * Reads a temp-range-part element into the values that TemperatureRangePart holds, without its own
 * id or parent range id. Only in-range must be present. The two bounds and the action id are
 * optional and stay null when absent, so a part may arrive with one or both bounds missing.
 */
package ca.raltenix.worksheets.domain.xml.portal.config;

import java.math.BigDecimal;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "temp-range-part", strict = false)
public class TemperatureRangePartXML {

    /**
     * Required by default, so a part without in-range fails to parse instead of falling back to
     * false.
     */
    @Attribute(name = "in-range")
    private boolean inRange;
    /**
     * Bounds are parsed as BigDecimal, so the decimal text is kept exactly, scale included.
     */
    @Attribute(name = "end-temp", required = false)
    private BigDecimal endTemperature;
    @Attribute(name = "start-temp", required = false)
    private BigDecimal startTemperature;
    @Attribute(name = "action-id", required = false)
    private Long actionId;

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
     * Lists actionId first and prints the end bound before the start bound, unlike the field
     * layout of TemperatureRangePart.
     */
    public String toString() {
        return new ToStringBuilder(this)
                .append("actionId", actionId)
                .append("inRange", inRange)
                .append("endTemperature", endTemperature)
                .append("startTemperature", startTemperature)
                .toString();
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
}
