/*
 * Read-only record of one checklist item state, holding its id, the id of the procedure log entry
 * it belongs to and its value string. It can be built from the three values directly or copied
 * from a ChecklistItemState, and it has no setters.
 */
package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.domain.ChecklistItemState;

// --------------------------------------------------------------------------------------------
public class ChecklistItemStateSummary {
	
// ============================================================================================
	private Long id;
	/**
	 * Links the state to its entry by id rather than by holding the entry object.
	 */
	private Long procedureLogEntryId;
	private String checklistItemStateValue;

// ============================================================================================	
	public ChecklistItemStateSummary(Long id, Long procedureLogEntryId, String checklistItemStateValue) {
		this.id = id;
		this.procedureLogEntryId = procedureLogEntryId;
		this.checklistItemStateValue = checklistItemStateValue;
	}
	
	/**
	 * Copies the three field values out of the domain state and keeps no reference to it.
	 */
	public ChecklistItemStateSummary(ChecklistItemState state) {
	    this.id = state.getId();
	    this.procedureLogEntryId = state.getProcedureLogEntryId();
	    this.checklistItemStateValue = state.getChecklistItemStateValue();
	}
	
// ============================================================================================
	public Long getId() { return id; }
	public Long getProcedureLogEntryId() { return procedureLogEntryId; }
	public String getChecklistItemStateValue() { return checklistItemStateValue; }
	
} // End of public class ChecklistItemStateSummary
// --------------------------------------------------------------------------------------------
