/*
 * Maps one schedule-premise element of the configuration into a pair of schedule id and premise id
 * through Simple XML.
 */
package ca.raltenix.worksheets.domain.xml.portal.config;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Unmapped attributes are ignored because strict is false.
 */
@Root(strict = false)
public class SchedulePremiseXML {

    /**
     * Both attributes are required by default, so a missing premise-id or schedule-id aborts
     * parsing of the element.
     */
    @Attribute(name = "premise-id")
    private Long premiseId;
    @Attribute(name = "schedule-id")
    private Long scheduleId;

    /**
     * Prints scheduleId first, the reverse of the field order.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("scheduleId", scheduleId)
                .append("premiseId", premiseId)
                .toString();
    }

    /**
     * @return the premiseId
     */
    public Long getPremiseId() {
        return premiseId;
    }

    /**
     * @param premiseId the premiseId to set
     */
    public void setPremiseId(Long premiseId) {
        this.premiseId = premiseId;
    }

    /**
     * @return the scheduleId
     */
    public Long getScheduleId() {
        return scheduleId;
    }

    /**
     * @param scheduleId the scheduleId to set
     */
    public void setScheduleId(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

}
