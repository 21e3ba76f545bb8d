package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.ChecklistItemStateSummary;

/**
 * State lookup for a checklist item within one procedure log.
 */
public interface ChecklistItemStateService {

    /**
     * Fetch the current state for a given checklist item
     */
    ChecklistItemStateSummary fetchSummary(Long checklistItemId, Long procedureLogId);

}
