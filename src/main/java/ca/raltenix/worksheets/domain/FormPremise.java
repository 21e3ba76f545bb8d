package ca.raltenix.worksheets.domain;

/**
 * Links a form to a premise and keeps the time the form was last completed there, in milliseconds.
 * The time is a nullable Long, so null can stand for no completion.
 */
public class FormPremise extends AbstractEntity {
    private Long formId;
    private Long premiseId;
    private Long lastCompletedDateMillis;

    public FormPremise(Long id, Long formId, Long premiseId, Long lastCompletedDateMillis) {
        super(id);
        this.formId = formId;
        this.premiseId = premiseId;
        this.lastCompletedDateMillis = lastCompletedDateMillis;
    }

    /**
     * Leaves out the id by not calling super(id), so the id is whatever AbstractEntity's no-arg
     * constructor sets. This suits a link that has not been stored yet.
     */
    public FormPremise(Long formId, Long premiseId, Long lastCompletedDateMillis) {
        this.formId = formId;
        this.premiseId = premiseId;
        this.lastCompletedDateMillis = lastCompletedDateMillis;
    }
    
    public Long getFormId() {
        return formId;
    }
    public void setFormId(Long formId) {
        this.formId = formId;
    }
    public Long getPremiseId() {
        return premiseId;
    }
    public void setPremiseId(Long premiseId) {
        this.premiseId = premiseId;
    }
    public Long getLastCompletedDateMillis() {
        return lastCompletedDateMillis;
    }
    public void setLastCompletedDateMillis(Long lastCompletedDateMillis) {
        this.lastCompletedDateMillis = lastCompletedDateMillis;
    }
    
    
}
