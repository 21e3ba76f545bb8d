/*
 * Schedule snapshot for one form at one premise: when the form was last completed, whether that
 * completion fell within the schedule, and the schedule state as a FormScheduleStateEnum. The
 * constructor fills all fields, and no method changes them afterwards.
 */
package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.enums.FormScheduleStateEnum;

import java.io.Serializable;

public class FormScheduleStatus implements Serializable {

    private static final long serialVersionUID = 8645964589443328088L;

    private Long formId;
    private Long premiseId;
    /**
     * Boxed, so it can be null, unlike the primitive completedDuringSchedule flag, which defaults
     * to false.
     */
    private Long lastCompletedMillis;
    private boolean completedDuringSchedule;
    private FormScheduleStateEnum scheduleState;

    public FormScheduleStatus(Long formId, Long premiseId, Long lastCompletedMillis, boolean completedDuringSchedule, FormScheduleStateEnum scheduleState) {
        this.formId = formId;
        this.premiseId = premiseId;
        this.lastCompletedMillis = lastCompletedMillis;
        this.completedDuringSchedule = completedDuringSchedule;
        this.scheduleState = scheduleState;
    }

    public Long getFormId() {
        return formId;
    }

    public Long getPremiseId() {
        return premiseId;
    }

    public Long getLastCompletedMillis() {
        return lastCompletedMillis;
    }

    public boolean isCompletedDuringSchedule() {
        return completedDuringSchedule;
    }

    public FormScheduleStateEnum getScheduleState() {
        return scheduleState;
    }
}
