/*
 * Declares the storage operations for procedure logs: single lookups by id, instance id or form,
 * save returning the stored id, delete, and list queries by form, completion state or missing
 * premise. Methods named Full or WithEntries also fill in each log's entries.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.ProcedureLog;

import java.util.List;

public interface ProcedureLogDao {
    ProcedureLog fetch(Long procedureLogId);

    /**
     * Differs from fetch only in also attaching the log's entries.
     */
    ProcedureLog fetchWithEntries(Long procedureLogId);

    Long save(ProcedureLog procedureLog);

    int delete(Long procedureLogId);

    List<ProcedureLog> fetchAll();

    List<ProcedureLog> findByForm(Long formId);

    List<ProcedureLog> findIncomplete();

    ProcedureLog fetchInProgressByForm(Long formId);

    ProcedureLog fetchInProgressByFormAndPremise(Long formId, Long premiseId);

    List<ProcedureLog> fetchFullByForm(Long formId);

    List<ProcedureLog> fetchFullIncomplete();

    List<ProcedureLog> fetchFullCompletedByForm(Long formId);

    List<ProcedureLog> findCompletedByForm(Long formId);

    ProcedureLog findByInstanceId(String instanceId);

    ProcedureLog fetchLastByForm(Long formId);

    List<ProcedureLog> fetchAllMissingPremiseIdForUser(String username, Long activePremiseId);
}
