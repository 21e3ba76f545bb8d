package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.domain.xml.portal.result.FSMResult;
import ca.raltenix.worksheets.dto.ProcedureLogSummary;

import java.util.Set;

/**
 * Lifecycle of procedure logs: begin, then complete or abandon, then upload.
 */
public interface ProcedureLogService {

    /**
     * Fetch the in-progress procedure log for a given form and premise
     */
    ProcedureLogSummary fetchInProgressSummaryByFormAndPremise(Long formId, Long premiseId, boolean createNew);

    /**
     * Fetch the most recent procedure log summary for a given form
     */
    ProcedureLogSummary fetchLastSummaryByForm(Long formId);

    /**
     * Start a new procedure log
     */
    void beginProcedureLog(final Long formId, final Integer formVersion, final Long premiseId,
                           final String username);

    /**
     * Mark this procedure log entry to be abandoned...
     */
    void abandonProcedureLog(final Long formId, final Long premiseId, final String username);

    /**
     * Mark this procedure log entry as completed...
     */
    void completeProcedureLog(final Long formId, final Long premiseId, final String username);

    /**
     * Update the premise on this procedure log if it wasn't saved already...
     */
    void updateProcedureLogPremiseIfMissing(final String username, final Long premiseId);

    /**
     * Fetch a summary of a given procedure log
     */
    ProcedureLogSummary fetchSummary(Long procedureLogId);

    /**
     * Get all outstanding (unuploaded) results
     */
    FSMResult fetchOutstandingProcedureResults();

    /**
     * Fetch completed results for the given forms
     */
    FSMResult fetchCompletedProcedureResults(Set<Long> formIds);

    /**
     * Fetch all results for the given forms
     */
    FSMResult fetchAllProcedureResults(Set<Long> formIds);

    /**
     * Mark this procedure as uploaded...
     */
    void markUploaded(String instanceId);

    /**
     * Delete results and other associated records.
     */
    void deleteAll();

}
