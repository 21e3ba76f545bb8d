/*
 * Declares the persistence operations for action parameters: fetch, save, lookups and summaries by
 * action or id, and deletes by id set, by action, or of every row.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.ActionParameter;
import ca.raltenix.worksheets.dto.ActionParameterSummary;

import java.util.List;
import java.util.Set;

public interface ActionParameterDao {

    ActionParameter fetch(Long id);

    int delete(Set<Long> ids);

    int deleteByAction(Long actionId);

    Long save(ActionParameter parameter);

    int deleteAll();

    List<ActionParameterSummary> fetchSummaryByAction(Long actionId);

    List<ActionParameter> fetchByAction(Long actionId);

    ActionParameterSummary find(Long actionParameterId);

}
