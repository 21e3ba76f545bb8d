/*
 * Contract for checklist item parameters: fetch, save and delete by id, bulk delete by id set, by
 * owning item or entirely, and full or summary lists for one item.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.ChecklistItemParameter;
import ca.raltenix.worksheets.dto.ChecklistItemParameterSummary;

import java.util.List;
import java.util.Set;

public interface ChecklistItemParameterDao {

    ChecklistItemParameter fetch(Long id);

    Long save(ChecklistItemParameter checklistItemParameter);

    int delete(Long id);

    int deleteByChecklistItem(Long checklistItemId);

    List<ChecklistItemParameter> fetchByChecklistItem(Long checklistItemId);

    List<ChecklistItemParameterSummary> fetchSummaryByChecklistItem(Long checklistItemId);

    int delete(Set<Long> checklistItemParameterIds);

    int deleteAll();
}
