/*
 * Declares the persistence operations for actions: save, lookups by id, form or name, summaries,
 * and deletes that report row counts.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.Action;
import ca.raltenix.worksheets.dto.ActionSummary;

import java.util.List;

public interface ActionDao {

    Long save(Action action);

    List<ActionSummary> fetchAllSummaries();

    List<Action> fetchByForm(Long formId);

    Action fetchWithParameters(Long id);

    List<Action> findByName(String name);

    int delete(Long id);

    List<Action> fetchAll();

    int deleteAll();

    ActionSummary fetchSummary(Long actionId);

}
