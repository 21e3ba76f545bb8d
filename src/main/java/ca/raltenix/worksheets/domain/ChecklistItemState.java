package ca.raltenix.worksheets.domain;

/**
 * Records one value of a checklist item's state and ties it to a procedure log entry by
 * procedureLogEntryId.
 */
public class ChecklistItemState extends AbstractEntity {
    private Long procedureLogEntryId;
    private String checklistItemStateValue;
    
    /**
     * The id, the entry link and the value all start as null.
     */
    public ChecklistItemState() {
        this(null, null, null);
    }
    
    public ChecklistItemState(Long id, Long procedureLogEntryId, String checklistItemStateValue) {
        super(id);
        this.procedureLogEntryId = procedureLogEntryId;
        this.checklistItemStateValue = checklistItemStateValue;
    }

    public Long getProcedureLogEntryId() {
        return procedureLogEntryId;
    }

    public void setProcedureLogEntryId(Long procedureLogEntryId) {
        this.procedureLogEntryId = procedureLogEntryId;
    }

    public String getChecklistItemStateValue() {
        return checklistItemStateValue;
    }

    public void setChecklistItemStateValue(String checklistItemStateValue) {
        this.checklistItemStateValue = checklistItemStateValue;
    }

}
