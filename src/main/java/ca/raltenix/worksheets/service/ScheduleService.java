package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.FormScheduleStatus;
import ca.raltenix.worksheets.dto.ScheduleSummary;

import java.util.List;

/**
 * Schedule lookups for a form at a premise.
 */
public interface ScheduleService {

    /**
     * Fetch a list of all current schedules for a given form
     * and premise.
     */
    List<ScheduleSummary> fetchByFormAndPremise(Long formId, Long premiseId);

    /**
     * Determine schedule state of a given form at a particular premise
     */
    FormScheduleStatus fetchFormScheduleState(Long formId, Long premiseId);

}
