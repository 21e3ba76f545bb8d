/*
 * Maps one schedule element read by Simple XML into its times, day mask, optional time zone and
 * warning minutes, with getters only.
 */
package ca.raltenix.worksheets.domain.xml.portal.config;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A time window of a form. Times are HH:mm; days is a bit mask with Monday as bit 0 through
 * Sunday as bit 6 (127 for every day).
 */
@Root(name = "schedule", strict = false)
public class ScheduleXML {

    @Attribute
    private Long id;
    /**
     * Start and end times are required attributes and stay unparsed strings here.
     */
    @Attribute(name = "start-time")
    private String startTime;
    @Attribute(name = "end-time")
    private String endTime;
    /**
     * Null when absent; it may be ignored when usePremiseTimeZone is set.
     */
    @Attribute(name = "time-zone", required = false)
    private String timeZone;
    /**
     * Required: the sync unboxes it.
     */
    @Attribute
    private Integer days;
    /**
     * Null when the attribute is absent, so callers must check before unboxing.
     */
    @Attribute(name = "warning-minutes", required = false)
    private Integer warningMinutes;
    /**
     * A primitive, so a missing attribute leaves it false.
     */
    @Attribute(name = "use-premise-time-zone", required = false)
    private boolean usePremiseTimeZone;

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("id", id)
                .append("startTime", startTime)
                .append("endTime", endTime)
                .append("timeZone", timeZone)
                .append("days", days)
                .append("warningMinutes", warningMinutes)
                .append("usePremiseTimeZone", usePremiseTimeZone)
                .toString();
    }

    public Long getId() {
        return id;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * For example, Monday (bit 0, value 1) plus Wednesday (bit 2, value 4) gives 5.
     */
    public Integer getDays() {
        return days;
    }

    public Integer getWarningMinutes() {
        return warningMinutes;
    }

    public boolean isUsePremiseTimeZone() {
        return usePremiseTimeZone;
    }

}
