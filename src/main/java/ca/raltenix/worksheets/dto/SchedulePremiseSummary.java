/*
 * Serializable link from a schedule to a premise, held as three ids that are set once in the
 * constructor and only read afterwards.
 */
package ca.raltenix.worksheets.dto;

import java.io.Serializable;

public class SchedulePremiseSummary implements Serializable {

    private static final long serialVersionUID = 8645964589443328088L;

    private Long id;
    private Long scheduleId;
    private Long premiseId;

    public SchedulePremiseSummary(Long id, Long scheduleId, Long premiseId) {
        this.id = id;
        this.scheduleId = scheduleId;
        this.premiseId = premiseId;
    }

    public Long getId() {
        return id;
    }

    public Long getPremiseId() {
        return premiseId;
    }

    public Long getScheduleId() {
        return scheduleId;
    }
}
