/*
 * Persists procedure_log rows through the shared DatabaseService and maps them to ProcedureLog
 * objects, leaving all entry work to ProcedureLogEntryDao. Plain queries return bare logs.
 * fetchWithEntries attaches only the entries, while the fetchFull methods run a base query and
 * then attach entries with their children through one extra lookup per log. Deleting a log removes
 * its entries first. The form- and premise-based queries call toString on their arguments, so
 * those arguments must be non-null, unlike in the id and instance-id lookups.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.ProcedureLog;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * The single INSTANCE constant is the only instance; its two DAO fields point at other enum
 * singletons.
 */
public enum ProcedureLogDaoImpl implements ProcedureLogDao {
    INSTANCE;

    /**
     * Reads the nine procedure_log columns, with premise_id and the three dates read through
     * getObjectLong.
     */
    private static final RowMapper<ProcedureLog> PROCEDURE_LOG_ROW_MAPPER = new RowMapper<ProcedureLog>() {
        @Override
        protected ProcedureLog mapRow(Cursor cursor, int rownum) {
            return new ProcedureLog(
                    SQLUtils.getLong(cursor, "procedure_log_id"),
                    SQLUtils.getLong(cursor, "form_id"),
                    SQLUtils.getInt(cursor, "form_version"),
                    SQLUtils.getObjectLong(cursor, "premise_id"),
                    SQLUtils.getString(cursor, "instance_id"),
                    SQLUtils.getObjectLong(cursor, "start_date"),
                    SQLUtils.getObjectLong(cursor, "end_date"),
                    SQLUtils.getObjectLong(cursor, "upload_date"),
                    SQLUtils.getString(cursor, "state_type")
            );
        }
    };

    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;
    /**
     * Used both to load a log's entries and to delete them before the log itself.
     */
    private ProcedureLogEntryDao procedureLogEntryDao = ProcedureLogEntryDaoImpl.INSTANCE;

    @Override
    public ProcedureLog fetch(Long procedureLogId) {
        return procedureLogId == null ? null :
                PROCEDURE_LOG_ROW_MAPPER.uniqueResult(
                        databaseService.query("SELECT * FROM procedure_log WHERE procedure_log_id = ?",
                                new String[]{procedureLogId.toString()}));
    }

    @Override
    public ProcedureLog fetchWithEntries(Long procedureLogId) {
        // A null id skips the query and yields null; entries are attached only when the log
        // exists.
        ProcedureLog procedureLog = procedureLogId == null ? null : fetch(procedureLogId);

        if (procedureLog != null) {
            procedureLog.setProcedureLogEntries(
                    procedureLogEntryDao.fetchByProcedureLog(procedureLog.getId())
            );
        }

        return procedureLog;
    }

    @Override
    public Long save(ProcedureLog procedureLog) {
        Validate.notNull(procedureLog, "'procedureLog' is required.");
        // The choice rests only on whether the id is null: a null id inserts, and any other id
        // updates and throws if no row has that id.
        return procedureLog.getId() == null ? insert(procedureLog) : update(procedureLog);
    }

    private long insert(ProcedureLog procedureLog) {
        return databaseService.insert("procedure_log", buildUpdateValues(procedureLog));
    }

    /**
     * procedure_log_id is never written, so an inserted row's key comes from the database and save
     * returns what databaseService.insert reports.
     */
    private ContentValues buildUpdateValues(ProcedureLog procedureLog) {
        final ContentValues values = new ContentValues();
        values.put("form_id", procedureLog.getFormId());
        values.put("form_version", procedureLog.getFormVersion());
        values.put("instance_id", procedureLog.getInstanceId());
        values.put("start_date", procedureLog.getStartDateMillis());
        values.put("end_date", procedureLog.getEndDateMillis());
        values.put("upload_date", procedureLog.getUploadDateMillis());
        values.put("state_type", procedureLog.getStateType());
        values.put("premise_id", procedureLog.getPremiseId());
        return values;
    }

    private long update(ProcedureLog procedureLog) {
        int updateCount = databaseService.update(
                "procedure_log", buildUpdateValues(procedureLog), "procedure_log_id = ?",
                new String[]{procedureLog.getId().toString()}
        );

        // Exactly one row must change; 0 means the id was not found, and the AssertException keeps
        // save from returning an id that was never stored.
        if (updateCount != 1) {
            throw new AssertException("Could not update record id '" + procedureLog.getId() + "'.");
        }

        return procedureLog.getId();
    }

    @Override
    public int delete(Long procedureLogId) {
        // Entries, and through that DAO their temperature reads and checklist states, are removed
        // before the log so none is left referring to a deleted log. A null id fails the entry
        // DAO's notNull check before anything is deleted.
        procedureLogEntryDao.deleteByProcedureLog(procedureLogId);
        return databaseService.delete("procedure_log",
                "procedure_log_id = ?", new String[]{procedureLogId.toString()});
    }

    @Override
    public List<ProcedureLog> fetchAll() {
        return PROCEDURE_LOG_ROW_MAPPER.list(databaseService.query("SELECT * FROM procedure_log", null));
    }

    @Override
    public List<ProcedureLog> findByForm(Long formId) {
        return PROCEDURE_LOG_ROW_MAPPER.list(
                databaseService.query("SELECT * FROM procedure_log WHERE form_id = ?", new String[]{formId.toString()}));
    }

    @Override
    public List<ProcedureLog> findIncomplete() {
        // A log is incomplete when it is still IN_PROGRESS, was never uploaded, or ended after its
        // last upload. For example, end_date 5000 with upload_date 4000 is included, while end
        // 4000 with upload 5000 in a COMPLETE state is not.
        return PROCEDURE_LOG_ROW_MAPPER.list(
                databaseService.query(" SELECT * FROM procedure_log  WHERE state_type = 'IN_PROGRESS' OR upload_date IS NULL OR end_date > upload_date ", null));
    }

    @Override
    public ProcedureLog fetchInProgressByForm(Long formId) {
        // Logs with no start_date are left out even when their state is IN_PROGRESS.
        return PROCEDURE_LOG_ROW_MAPPER.uniqueResult(
                databaseService.query("SELECT * FROM procedure_log WHERE form_id = ? AND start_date IS NOT NULL AND state_type = 'IN_PROGRESS' ",
                        new String[]{formId.toString()}));
    }

    @Override
    public ProcedureLog fetchInProgressByFormAndPremise(Long formId, Long premiseId) {
        // Narrows the same in-progress lookup to one premise; both ids are needed because each is
        // turned into a bind string.
        return PROCEDURE_LOG_ROW_MAPPER.uniqueResult(
                databaseService.query("SELECT * FROM procedure_log WHERE form_id = ? AND premise_id = ? AND start_date IS NOT NULL AND state_type = 'IN_PROGRESS' ",
                        new String[]{ formId.toString(), premiseId.toString() }));
    }

    @Override
    public List<ProcedureLog> fetchFullByForm(Long formId) {
        // Runs one entry-with-children lookup per log, so the number of queries grows with the
        // number of logs found.
        List<ProcedureLog> procedureLogs = findByForm(formId);

        for (ProcedureLog procedureLog : procedureLogs) {
            procedureLog.setProcedureLogEntries(
                    procedureLogEntryDao.fetchByProcedureLogWithChildren(procedureLog.getId()));
        }

        return procedureLogs;
    }

    @Override
    public List<ProcedureLog> fetchFullIncomplete() {
        List<ProcedureLog> procedureLogs = findIncomplete();

        for (ProcedureLog procedureLog : procedureLogs) {
            procedureLog.setProcedureLogEntries(
                    procedureLogEntryDao.fetchByProcedureLogWithChildren(procedureLog.getId()));
        }

        return procedureLogs;
    }

    @Override
    public List<ProcedureLog> fetchFullCompletedByForm(Long formId) {
        List<ProcedureLog> procedureLogs = findCompletedByForm(formId);

        for (ProcedureLog procedureLog : procedureLogs) {
            procedureLog.setProcedureLogEntries(
                    procedureLogEntryDao.fetchByProcedureLogWithChildren(procedureLog.getId()));
        }

        return procedureLogs;
    }

    @Override
    public List<ProcedureLog> findCompletedByForm(Long formId) {
        // Completed here means state COMPLETE with both start and end dates set.
        return PROCEDURE_LOG_ROW_MAPPER.list(
                databaseService.query(
                        "SELECT * FROM procedure_log WHERE form_id = ? AND start_date IS NOT NULL AND end_date IS NOT NULL AND state_type = 'COMPLETE' ",
                        new String[]{formId.toString()}));
    }

    @Override
    public ProcedureLog findByInstanceId(String instanceId) {
        // A null instance id returns null without a query.
        return instanceId == null ? null :
                PROCEDURE_LOG_ROW_MAPPER.uniqueResult(
                        databaseService.query(
                                "SELECT * FROM procedure_log WHERE instance_id = ?", new String[]{instanceId}));
    }

    @Override
    public ProcedureLog fetchLastByForm(Long formId) {
        // Among the form's logs that have both dates, ORDER BY end_date DESC LIMIT 1 keeps only
        // the one that ended last, whatever its state_type.
        return PROCEDURE_LOG_ROW_MAPPER.uniqueResult(
                databaseService.query("SELECT * FROM procedure_log WHERE form_id = ? AND start_date IS NOT NULL AND end_date IS NOT NULL ORDER BY end_date DESC LIMIT 1 ",
                        new String[]{ formId.toString() }));
    }

    @Override
    public List<ProcedureLog> fetchAllMissingPremiseIdForUser(String username, Long activePremiseId) {
        // Finds logs with no premise whose form is linked to the active premise, provided the user
        // (matched ignoring case) is also linked to that premise. activePremiseId is bound first
        // to match the order of the placeholders.
        return PROCEDURE_LOG_ROW_MAPPER.list(
                databaseService.query(
                        "SELECT pl.* FROM procedure_log pl  INNER JOIN form_premise fp on fp.form_id = pl.form_id  INNER JOIN user_premise up ON up.premise_id = fp.premise_id  WHERE pl.premise_id IS NULL    AND up.premise_id = ?    AND up.username = ?  COLLATE NOCASE ",
                        new String[]{ activePremiseId.toString(), username }
                )
        );
    }
}
