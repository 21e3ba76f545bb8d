/*
 * Contract for fetching an action's full summary by its id.
 */
package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.ActionSummaryFull;

public interface ActionService {

    ActionSummaryFull fetchSummary(Long id);

}
