/*
 * Record linking a form to a premise, with the record's own id and the time the form was last
 * completed there. The constructor sets every field once, and the getters only read them; the
 * completion time is a boxed Long, so it can be null.
 */
package ca.raltenix.worksheets.dto;

import java.io.Serializable;

public class FormPremiseSummary implements Serializable {

    private static final long serialVersionUID = 8645964589443328088L;

    private Long id;
    private Long formId;
    private Long premiseId;
    private Long lastCompletedDateMillis;

    public FormPremiseSummary(Long id, Long formId, Long premiseId, Long lastCompletedDateMillis) {
        this.id = id;
        this.formId = formId;
        this.premiseId = premiseId;
        this.lastCompletedDateMillis = lastCompletedDateMillis;
    }

    public Long getId() {
        return id;
    }

    public Long getFormId() {
        return formId;
    }

    public Long getPremiseId() {
        return premiseId;
    }

    public Long getLastCompletedDateMillis() {
        return lastCompletedDateMillis;
    }

}
