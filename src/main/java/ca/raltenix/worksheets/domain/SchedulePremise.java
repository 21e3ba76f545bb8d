/*
 * Links one schedule id to one premise id as an entity. The fields are plain Long references with
 * no checks, so either may be null.
 */
package ca.raltenix.worksheets.domain;

public class SchedulePremise extends AbstractEntity {

    private Long scheduleId;
    private Long premiseId;

    public SchedulePremise(Long id, Long scheduleId, Long premiseId) {
        super(id);
        this.scheduleId = scheduleId;
        this.premiseId = premiseId;
    }

    /**
     * Does not call super(id), so the id is whatever AbstractEntity's no-argument constructor
     * sets.
     */
    public SchedulePremise(Long scheduleId, Long premiseId) {
        this.scheduleId = scheduleId;
        this.premiseId = premiseId;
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
