/*
 * Reads and writes rows of the schedule table through the shared DatabaseServiceImpl singleton,
 * turning cursor rows into Schedule or ScheduleSummary objects with two row mappers. save first
 * looks the schedule up by id and then either inserts or updates it, and an update must change
 * exactly one row. fetchSummaryByFormAndPremise joins schedule_premise so that only schedules
 * linked to the given premise come back.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.Schedule;
import ca.raltenix.worksheets.dto.ScheduleSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Data access object for Schedule
 *
 */
public enum ScheduleDaoImpl implements ScheduleDao {

    /**
     * Single enum constant, so every caller shares one DAO and one databaseService reference.
     */
    INSTANCE;

    /**
     * Reads each column by name, so any query fed to this mapper must return all eight schedule
     * columns.
     */
    private static final RowMapper<Schedule> ITEM_ROW_MAPPER = new RowMapper<Schedule>() {
        @Override
        protected Schedule mapRow(Cursor cursor, int rownum) {
            return new Schedule(
                    SQLUtils.getLong(cursor, "schedule_id"),
                    SQLUtils.getLong(cursor,  "form_id"),
                    SQLUtils.getString(cursor,  "start_utc"),
                    SQLUtils.getString(cursor,  "end_utc"),
                    SQLUtils.getString(cursor,  "timezone"),
                    SQLUtils.getInt(cursor, "days"),
                    SQLUtils.getObjectInteger(cursor, "warning_minutes"),
                    SQLUtils.getBoolean(cursor, "use_premise_time_zone")
            );
        }
    };

    /**
     * Reads the same eight columns as ITEM_ROW_MAPPER, which is why the summary query selects s.*
     * rather than a narrower column list.
     */
    private static final RowMapper<ScheduleSummary> SUMMARY_ROW_MAPPER = new RowMapper<ScheduleSummary>() {
        @Override
        protected ScheduleSummary mapRow(Cursor cursor, int rownum) {
            return new ScheduleSummary(
                    SQLUtils.getLong(cursor, "schedule_id"),
                    SQLUtils.getLong(cursor,  "form_id"),
                    SQLUtils.getString(cursor,  "start_utc"),
                    SQLUtils.getString(cursor,  "end_utc"),
                    SQLUtils.getString(cursor,  "timezone"),
                    SQLUtils.getInt(cursor, "days"),
                    SQLUtils.getObjectInteger(cursor, "warning_minutes"),
                    SQLUtils.getBoolean(cursor, "use_premise_time_zone")
            );
        }
    };

    private DatabaseService databaseService;

    /**
     * Binds the DAO to the DatabaseServiceImpl singleton; every query, insert, update and delete
     * below goes through it.
     */
    private ScheduleDaoImpl() {
        databaseService = DatabaseServiceImpl.INSTANCE;
    }

    @Override
    public Schedule fetch(Long id) {
        // A null id returns null without touching the database; otherwise uniqueResult maps the
        // single row matched by the primary key.
        return id == null ? null : ITEM_ROW_MAPPER.uniqueResult(
                databaseService.query(
                        "SELECT * FROM schedule WHERE schedule_id = ?",
                        new String[]{id.toString()})
        );
    }

    @Override
    public List<Schedule> fetchAll() {
        return ITEM_ROW_MAPPER.list(
                databaseService.query(
                        "SELECT * FROM schedule",
                        null
                )
        );
    }

    @Override
    public Long save(Schedule schedule) {
        // A null id makes fetch return null, so a new schedule is inserted; for example, id 7 with
        // a stored row 7 becomes an update of row 7.
        Schedule existing = fetch(schedule.getId());
        return existing == null ? insert(schedule) : update(schedule);
    }

    private long insert(Schedule sch) {
        ContentValues values = buildUpdateValues(sch);
        return databaseService.insert("schedule", values);
    }

    private ContentValues buildUpdateValues(Schedule sch) {
        ContentValues values = new ContentValues();
        // The id is written as part of the values, so an insert stores the caller's id and an
        // update rewrites the same id it filters on.
        values.put("schedule_id", sch.getId());
        values.put("form_id", sch.getFormId());
        values.put("start_utc", sch.getStartTime());
        values.put("end_utc", sch.getEndTime());
        values.put("timezone", sch.getTimeZone());
        values.put("days", sch.getDays());
        values.put("warning_minutes", sch.getWarningMinutes());
        values.put("use_premise_time_zone", sch.isUsePremiseTimeZone());
        return values;
    }

    private long update(Schedule sch) {

        // Validate.notNull throws NullPointerException with the given message before any SQL is
        // built.
        Validate.notNull(sch, "'schedule' is required");
        Validate.notNull(sch.getId(), "'schedule.id' is required");

        ContentValues values = buildUpdateValues(sch);

        int updated = databaseService.update(
                "schedule",
                values,
                "schedule_id = ?",
                new String[]{sch.getId().toString()}
        );

        // Any count other than one, such as zero when the row vanished after save's fetch, is
        // turned into an AssertException.
        if (updated != 1) {
            throw new AssertException("Could not update record id '" + sch.getId() + "'.");
        }

        return sch.getId();
    }

    @Override
    public int delete(Long id) {
        // id must be non-null because of id.toString(); the returned count is the number of rows
        // the service reports deleted.
        return databaseService.delete(
                "schedule",
                "schedule_id = ?",
                new String[]{id.toString()}
        );
    }

    @Override
    public int deleteAll() {
        // Passes only the table name, with an empty where clause and no bound arguments.
        return databaseService.delete(
                "schedule",
                "",
                null
        );
    }

    @Override
    public List<Schedule> fetchByForm(Long formId) {
        // Unlike fetch, a null formId throws rather than returning null.
        Validate.notNull(formId, "'formId' is required.");

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ");
        sql.append("* ");
        sql.append("FROM ");
        sql.append("schedule").append(" s ");
        sql.append("WHERE ");
        sql.append("s.form_id = ? ");

        return ITEM_ROW_MAPPER.list(
                databaseService.query(
                        sql.toString(),
                        new String[]{formId.toString()}
                )
        );
    }

    @Override
    public List<ScheduleSummary> fetchSummaryByFormAndPremise(Long formId, Long premiseId) {
        // Either id missing yields null, not an empty list, so callers must check for null.
        if (formId == null || premiseId == null) return null;

        StringBuilder sql = new StringBuilder();
        // DISTINCT collapses duplicates: a schedule linked twice to the same premise would
        // otherwise come back once per schedule_premise row.
        sql.append("SELECT DISTINCT ");
        sql.append("s.* ");
        sql.append("FROM ");
        sql.append("schedule").append(" s ");
        sql.append("INNER JOIN ").append("schedule_premise")
                .append(" sp on s.schedule_id = sp.schedule_id ");
        sql.append(" WHERE ");
        sql.append("s.form_id = ? ");
        sql.append("   AND sp.premise_id = ? ");

        return SUMMARY_ROW_MAPPER.list(
                databaseService.query(
                        sql.toString(),
                        new String[]{formId.toString(), premiseId.toString()}
                )
        );
    }
}
