/*
 * Finds the saved state of a checklist item within one procedure log and wraps it in a summary,
 * returning null when there is no log id or no stored state.
 */
package ca.raltenix.worksheets.service.impl;

import ca.raltenix.worksheets.dao.ChecklistItemStateDao;
import ca.raltenix.worksheets.dao.ChecklistItemStateDaoImpl;
import ca.raltenix.worksheets.domain.ChecklistItemState;
import ca.raltenix.worksheets.dto.ChecklistItemStateSummary;
import ca.raltenix.worksheets.service.ChecklistItemStateService;

public enum ChecklistItemStateServiceImpl implements ChecklistItemStateService {
    INSTANCE;

    private ChecklistItemStateDao checklistItemStateDao = ChecklistItemStateDaoImpl.INSTANCE;

    @Override
    public ChecklistItemStateSummary fetchSummary(Long checklistItemId, Long procedureLogId) {
        ChecklistItemStateSummary result = null;

        // A null procedureLogId skips the database entirely, so an item outside any log always
        // reads as having no state.
        if(procedureLogId != null) {
            ChecklistItemState state = this.checklistItemStateDao.fetchByChecklistItemAndProcedureLog(checklistItemId, procedureLogId);
            if(state != null) {
                result = new ChecklistItemStateSummary(state);
            }
        }

        return result;
    }
}
