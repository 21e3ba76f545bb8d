/*
 * One entry in a procedure log: which log and checklist item it belongs to, when it was entered,
 * and the username that entered it. The constructor sets every field once, and the getters only
 * read them.
 */
package ca.raltenix.worksheets.dto;

import java.io.Serializable;

public class ProcedureLogEntrySummary implements Serializable {

    private static final long serialVersionUID = 8645964589443328088L;

    private Long id;
    private Long procedureLogId;
    private Long checklistItemId;
    /**
     * Boxed, so an entry can carry no time.
     */
    private Long entryDateMillis;
    private String username;

    public ProcedureLogEntrySummary(Long id, Long procedureLogId, Long checklistItemId, Long entryDateMillis, String username) {
        this.id = id;
        this.procedureLogId = procedureLogId;
        this.checklistItemId = checklistItemId;
        this.entryDateMillis = entryDateMillis;
        this.username = username;
    }

    public Long getId() {
        return id;
    }

    public Long getProcedureLogId() {
        return procedureLogId;
    }

    public Long getEntryDateMillis() {
        return entryDateMillis;
    }

    public String getUsername() {
        return username;
    }

    public Long getChecklistItemId() {
        return checklistItemId;
    }
}
