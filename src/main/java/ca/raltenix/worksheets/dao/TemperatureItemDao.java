/*
 * Declares the storage operations for temperature items, each tying a checklist item to a
 * temperature range: save, lookups by id, alias, name, range or checklist item, summary queries,
 * and deletes by id, by checklist item or of all rows.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.TemperatureItem;
import ca.raltenix.worksheets.dto.TemperatureItemSummary;

import java.util.List;

/**
 * Database DAO for TemperatureItem objects
 *
  */
public interface TemperatureItemDao {

    Long save(TemperatureItem temperatureItem);

    List<TemperatureItemSummary> fetchAllSummaries();

    TemperatureItem fetch(Long id);

    List<TemperatureItem> fetchAll();

    TemperatureItem findByAlias(String alias);

    List<TemperatureItem> findByName(String name);

    int delete(Long id);

    List<TemperatureItemSummary> fetchByRangeId(Long id);

    int deleteByChecklistItem(Long checklistItemId);

    TemperatureItemSummary fetchSummaryByAlias(String alias);

    TemperatureItem fetchByChecklistItem(Long checklistItemId);

    int deleteAll();

}
