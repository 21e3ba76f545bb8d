/*
 * Declares storage for procedure log entries: lookups by id, instance id, log, or log plus
 * checklist item; save; deletes by id set or by log; and a log's latest entry date. WithChildren
 * variants also load each entry's temperature reads and checklist item states.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.ProcedureLogEntry;

import java.util.List;
import java.util.Set;

public interface ProcedureLogEntryDao {
    List<ProcedureLogEntry> fetchByProcedureLog(Long procedureLogId);

    List<ProcedureLogEntry> fetchByProcedureLogWithChildren(Long procedureLogId);

    ProcedureLogEntry fetch(Long procedureLogEntryId);

    Long save(ProcedureLogEntry procedureLogEntry);

    int delete(Set<Long> procedureLogEntryIds);

    int deleteByProcedureLog(Long procedureLogId);

    ProcedureLogEntry fetchWithChildrenByProcedureLogAndChecklistItem(Long procedureLogId,
                                                                      Long checklistItemId);

    Long fetchMaxEntryDateMillisByProcedureLog(Long procedureLogId);

    ProcedureLogEntry fetchByInstanceId(String instanceId);
}
