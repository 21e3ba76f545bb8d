/*
 * Declares storage operations for schedules: lookups by form or id, save returning the id,
 * deletes, and summaries filtered by both a form and a premise.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.Schedule;
import ca.raltenix.worksheets.dto.ScheduleSummary;

import java.util.List;

public interface ScheduleDao {
    List<Schedule> fetchByForm(Long formId);

    Schedule fetch(Long id);

    Long save(Schedule schedule);

    int delete(Long id);

    int deleteAll();

    List<Schedule> fetchAll();

    List<ScheduleSummary> fetchSummaryByFormAndPremise(Long formId, Long premiseId);
}
