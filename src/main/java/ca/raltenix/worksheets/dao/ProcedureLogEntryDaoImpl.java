/*
 * Persists procedure_log_entry rows through the shared DatabaseService and cascades to two child
 * stores, temperature item reads and checklist item states, each held as a singleton DAO field.
 * Loading with children maps the entry rows first and then asks each child DAO once per entry.
 * Deleting goes the other way, removing the children of each entry before the entry rows. save
 * inserts when the id is null and otherwise must update exactly one row.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import ca.raltenix.worksheets.domain.ProcedureLogEntry;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public enum ProcedureLogEntryDaoImpl implements ProcedureLogEntryDao {
    INSTANCE;

    private static final RowMapper<ProcedureLogEntry> ENTRY_ROW_MAPPER = new RowMapper<ProcedureLogEntry>() {
        @Override
        protected ProcedureLogEntry mapRow(Cursor cursor, int rownum) {
            return new ProcedureLogEntry(
                    SQLUtils.getLong(cursor, "procedure_log_entry_id"),
                    SQLUtils.getLong(cursor, "procedure_log_id"),
                    SQLUtils.getObjectLong(cursor, "checklist_item_id"),
                    SQLUtils.getString(cursor, "instance_id"),
                    SQLUtils.getLong(cursor, "entry_date"),
                    SQLUtils.getString(cursor, "username")
            );
        }
    };

    /**
     * SQL MAX over no rows still gives one row, holding NULL, which is read with getObjectLong
     * rather than getLong.
     */
    private static final RowMapper<Long> MAX_ENTRY_DATE_MILLIS_ROW_MAPPER = new RowMapper<Long>() {
        @Override
        protected Long mapRow(Cursor cursor, int i) {
            return SQLUtils.getObjectLong(cursor, "max_entry_date_millis");
        }
    };

    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;
    private TemperatureItemReadDao temperatureItemReadDao = TemperatureItemReadDaoImpl.INSTANCE;
    private ChecklistItemStateDao checklistItemStateDao = ChecklistItemStateDaoImpl.INSTANCE;

    @Override
    public List<ProcedureLogEntry> fetchByProcedureLog(Long procedureLogId) {
        // Validate.notNull throws NullPointerException for a null id, so deleteByProcedureLog and
        // fetchByProcedureLogWithChildren, which start here, fail before touching any row.
        Validate.notNull(procedureLogId, "'procedureLogId' is required.");
        return ENTRY_ROW_MAPPER.list(
                databaseService.query(
                        "SELECT * FROM procedure_log_entry ple WHERE ple.procedure_log_id = ? ",
                        new String[]{procedureLogId.toString()}
                )
        );
    }

    @Override
    public Long save(ProcedureLogEntry item) {
        Validate.notNull(item, "'item' is required");
        // A null id inserts a new row; any other id must match exactly one existing row or update
        // throws AssertException.
        return item.getId() == null ? insert(item) : update(item);
    }

    private long insert(ProcedureLogEntry entry) {
        return databaseService.insert("procedure_log_entry", buildValues(entry));
    }

    /**
     * procedure_log_entry_id is left out, so insert takes its key from the database and update
     * never changes the key it matches on.
     */
    private ContentValues buildValues(ProcedureLogEntry entry) {
        final ContentValues values = new ContentValues();
        values.put("procedure_log_id", entry.getProcedureLogId());
        values.put("checklist_item_id", entry.getChecklistItemId());
        values.put("instance_id", entry.getInstanceId());
        values.put("entry_date", entry.getEntryDateMillis());
        values.put("username", entry.getUsername());
        return values;
    }

    private long update(ProcedureLogEntry entry) {
        int updateCount = databaseService.update(
                "procedure_log_entry", buildValues(entry),
                "procedure_log_entry_id = ?", new String[]{entry.getId().toString()});

        if (updateCount != 1) {
            throw new AssertException("Could not update record id '" + entry.getId() + "'.");
        }

        return entry.getId();
    }

    @Override
    public int delete(Set<Long> procedureLogEntryIds) {
        // Children are deleted for every id first; a null set skips this loop.
        if (procedureLogEntryIds != null) {
            for (Long id : procedureLogEntryIds) {
                temperatureItemReadDao.deleteByProcedureLogEntry(id);
                checklistItemStateDao.deleteByProcedureLogEntry(id);
            }
        }
        // Null or empty input returns 0 without a query. Otherwise the ids are joined into the SQL
        // text instead of being bound, so {3, 7} gives procedure_log_entry_id IN (3, 7); and the
        // count of deleted entry rows is returned.
        return procedureLogEntryIds == null || procedureLogEntryIds.isEmpty() ? 0 :
                databaseService.delete("procedure_log_entry",
                        "procedure_log_entry_id IN (" +
                                TextUtils.join(", ", procedureLogEntryIds) + "); ", null);
    }

    @Override
    public int deleteByProcedureLog(Long procedureLogId) {
        // Entries are loaded only to get their ids for removing children; the returned count
        // covers entry rows, not child rows.
        List<ProcedureLogEntry> entries = fetchByProcedureLog(procedureLogId);

        for (ProcedureLogEntry entry : entries) {
            temperatureItemReadDao.deleteByProcedureLogEntry(entry.getId());
            checklistItemStateDao.deleteByProcedureLogEntry(entry.getId());
        }

        return databaseService.delete("procedure_log_entry", "procedure_log_id = ?",
                new String[]{procedureLogId.toString()});
    }

    @Override
    public ProcedureLogEntry fetch(Long procedureLogEntryId) {
        Validate.notNull(procedureLogEntryId, "'id' is required.");
        return ENTRY_ROW_MAPPER.uniqueResult(
                databaseService.query(
                        "SELECT * FROM procedure_log_entry ple WHERE ple.procedure_log_entry_id = ? ",
                        new String[]{procedureLogEntryId.toString()}
                )
        );
    }

    @Override
    public List<ProcedureLogEntry> fetchByProcedureLogWithChildren(Long procedureLogId) {
        List<ProcedureLogEntry> entries = fetchByProcedureLog(procedureLogId);

        // Two child queries per entry, so a log with 10 entries costs 21 queries in all.
        for (ProcedureLogEntry entry : entries) {
            entry.setTemperatureItemReads(
                    temperatureItemReadDao.findWithValuesByProcedureLogEntry(entry.getId())
            );
            entry.setChecklistItemStates(
                    checklistItemStateDao.findByProcedureLogEntry(entry.getId())
            );
        }

        return entries;
    }

    @Override
    public ProcedureLogEntry fetchWithChildrenByProcedureLogAndChecklistItem(Long procedureLogId,
                                                                             Long checklistItemId) {
        // Both ids must be non-null because each is converted with toString.
        ProcedureLogEntry entry = ENTRY_ROW_MAPPER.uniqueResult(
                databaseService.query(
                        "SELECT * FROM procedure_log_entry ple WHERE ple.procedure_log_id = ?  AND ple.checklist_item_id = ?",
                        new String[]{procedureLogId.toString(), checklistItemId.toString()}
                )
        );

        // A missing entry returns null with no child lookups.
        if (entry != null) {
            entry.setTemperatureItemReads(
                    temperatureItemReadDao.findWithValuesByProcedureLogEntry(entry.getId())
            );
            entry.setChecklistItemStates(
                    checklistItemStateDao.findByProcedureLogEntry(entry.getId())
            );
        }

        return entry;
    }

    @Override
    public Long fetchMaxEntryDateMillisByProcedureLog(Long procedureLogId) {
        return MAX_ENTRY_DATE_MILLIS_ROW_MAPPER.uniqueResult(
                databaseService.query("SELECT MAX(entry_date) as max_entry_date_millis FROM procedure_log_entry WHERE procedure_log_id = ? ",
                        new String[]{procedureLogId.toString()}));
    }

    @Override
    public ProcedureLogEntry fetchByInstanceId(String instanceId) {
        // Unlike the log DAO's instance-id lookup, a null instance id throws here instead of
        // returning null.
        Validate.notNull(instanceId, "'instanceId' is required.");
        return ENTRY_ROW_MAPPER.uniqueResult(
                databaseService.query(
                        "SELECT * FROM procedure_log_entry ple WHERE ple.instance_id = ? ",
                        new String[]{instanceId}
                )
        );
    }
}
