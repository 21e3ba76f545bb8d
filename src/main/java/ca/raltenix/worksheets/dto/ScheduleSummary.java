/*
 * Read-only holder for a form's schedule. Start time, end time and time zone stay as strings and
 * are not parsed or checked here. days is a primitive int, while warningMinutes may be null.
 * usePremiseTimeZone records whether the premise's zone applies instead of timeZone.
 */
package ca.raltenix.worksheets.dto;

public class ScheduleSummary {

    private Long id;
    private Long formId;
    private String startTime;
    private String endTime;
    private String timeZone;
    private int days;
    private boolean usePremiseTimeZone;
    private Integer warningMinutes;

    /**
     * Parameter order differs from field order: warningMinutes comes before usePremiseTimeZone, so
     * callers must pass them in that sequence.
     */
    public ScheduleSummary(Long id, Long formId, String startTime, String endTime, String timeZone, int days, Integer warningMinutes, boolean usePremiseTimeZone) {
        this.id = id;
        this.formId = formId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeZone = timeZone;
        this.days = days;
        this.warningMinutes = warningMinutes;
        this.usePremiseTimeZone = usePremiseTimeZone;
    }

    public Long getId() {
        return id;
    }

    public Long getFormId() {
        return formId;
    }

    public int getDays() {
        return days;
    }

    public Integer getWarningMinutes() {
        return warningMinutes;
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

    public boolean isUsePremiseTimeZone() {
        return usePremiseTimeZone;
    }
}
