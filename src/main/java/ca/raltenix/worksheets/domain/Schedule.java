package ca.raltenix.worksheets.domain;

import ca.raltenix.worksheets.domain.xml.portal.config.ScheduleXML;

/**
 * Holds the time window for a form. The window has start and end time strings, a time zone, a days
 * value, optional warning minutes and a flag that chooses the premise's time zone. Its fields can
 * be refreshed from an XML schedule.
 */
public class Schedule extends AbstractEntity {
    private Long formId;

    /**
     * Times are kept as strings here and are not parsed or checked by this class.
     */
    private String startTime;
    private String endTime;
    private String timeZone;
    /**
     * A primitive int, defaulting to 0 in the no-arg constructor.
     */
    private int days;
    /**
     * A nullable Integer, so the absence of warning minutes stays distinct from 0.
     */
    private Integer warningMinutes;
    private boolean usePremiseTimeZone;
    

    /**
     * Sets every object field to null, days to 0 and the premise time zone flag to false.
     */
    public Schedule() {
       this(null, null, null, null, null, 0, null, false);
    }

    public Schedule(Long id, Long formId, String startTime, String endTime, String timeZone, int days, Integer warningMinutes, boolean usePremiseTimeZone) {
        super(id);
        this.formId = formId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeZone = timeZone;
        this.days = days;
        this.warningMinutes = warningMinutes;
        this.usePremiseTimeZone = usePremiseTimeZone;
    }
    
    /**
     * Replaces the six schedule fields from the XML item and keeps the id and formId, so the
     * schedule stays tied to its form and its stored row.
     */
    public void synchronize(ScheduleXML xmlItem) {
        startTime = xmlItem.getStartTime();
        endTime = xmlItem.getEndTime();
        timeZone = xmlItem.getTimeZone();
        days = xmlItem.getDays();
        warningMinutes = xmlItem.getWarningMinutes();
        usePremiseTimeZone = xmlItem.isUsePremiseTimeZone();
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public Integer getWarningMinutes() {
        return warningMinutes;
    }

    public void setWarningMinutes(Integer warningMinutes) {
        this.warningMinutes = warningMinutes;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
    
    /**
     * When true, the premise's time zone is the one to apply instead of the timeZone field. This
     * class only stores the flag and does not use it.
     */
    public boolean isUsePremiseTimeZone() {
        return usePremiseTimeZone;
    }

    public void setUsePremiseTimeZone(boolean usePremiseTimeZone) {
        this.usePremiseTimeZone = usePremiseTimeZone;
    }
    
}
