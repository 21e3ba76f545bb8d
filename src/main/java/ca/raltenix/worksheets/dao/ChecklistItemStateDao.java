/*
 * Contract for checklist item states: save or delete one, list or delete a procedure log entry's
 * states, and find one by checklist item within a procedure log.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.ChecklistItemState;

import java.util.List;

public interface ChecklistItemStateDao {

	Long save(ChecklistItemState checklistItemState);

	int delete(Long checklistItemStateId);

	List<ChecklistItemState> findByProcedureLogEntry(Long procedureLogEntryId);

	int deleteByProcedureLogEntry(Long procedureLogEntryId);

	ChecklistItemState fetchByChecklistItemAndProcedureLog(
			Long checklistItemId, Long procedureLogId);

	
}
