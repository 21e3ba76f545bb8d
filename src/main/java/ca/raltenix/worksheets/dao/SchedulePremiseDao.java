/*
 * Declares the operations on schedule_premise link rows: lookups by link id, schedule or premise,
 * a save that inserts or updates, and deletes.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.SchedulePremise;
import ca.raltenix.worksheets.dto.SchedulePremiseSummary;

import java.util.List;

public interface SchedulePremiseDao {
    SchedulePremise fetch(Long id);

    SchedulePremiseSummary findSummary(Long id);

    Long save(SchedulePremise schedulePremise);

    List<SchedulePremiseSummary> fetchAllSummaries();

    int delete(Long id);

    int deleteAll();

    List<SchedulePremise> fetchAll();

    List<SchedulePremiseSummary> fetchSummariesBySchedule(Long id);

    List<SchedulePremiseSummary> fetchSummariesByPremise(Long id);
}
