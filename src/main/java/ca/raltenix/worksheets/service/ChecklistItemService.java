/*
 * Contract for fetching one checklist item's summary by its id.
 */
package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.ChecklistItemSummary;

public interface ChecklistItemService {

    ChecklistItemSummary fetchSummary(Long id);

}
