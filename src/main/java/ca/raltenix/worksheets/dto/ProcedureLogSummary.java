/*
 * One run of a form at a premise, identified both by a numeric id and by a string instance id,
 * with start and end times. The constructor sets every field once, and the getters only read them.
 */
package ca.raltenix.worksheets.dto;

import java.io.Serializable;

public class ProcedureLogSummary implements Serializable {

    private static final long serialVersionUID = 8645964589443328088L;

    private Long id;
    private String instanceId;
    private Long formId;
    private Long premiseId;
    private Long startDateMillis;
    /**
     * Boxed Long, so a log can carry a start time with no end time.
     */
    private Long endDateMillis;

    public ProcedureLogSummary(Long id, String instanceId, Long formId, Long premiseId, Long startDateMillis, Long endDateMillis) {
        this.id = id;
        this.instanceId = instanceId;
        this.formId = formId;
        this.premiseId = premiseId;
        this.startDateMillis = startDateMillis;
        this.endDateMillis = endDateMillis;
    }

    public Long getId() {
        return id;
    }

    public Long getStartDateMillis() {
        return startDateMillis;
    }

    public Long getEndDateMillis() {
        return endDateMillis;
    }

    public Long getFormId() {
        return formId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Long getPremiseId() {
        return premiseId;
    }
}
