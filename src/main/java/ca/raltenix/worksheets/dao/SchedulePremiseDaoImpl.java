/*
 * Reads and writes schedule_premise rows, each linking a schedule id to a premise id, through the
 * shared DatabaseServiceImpl singleton. Two mappers turn the same three columns into either
 * SchedulePremise or SchedulePremiseSummary objects, so the full and summary queries differ only
 * in the mapper used. save looks the row up by id first, then inserts or updates, and an update
 * must touch exactly one row.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.SchedulePremise;
import ca.raltenix.worksheets.dto.SchedulePremiseSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * DatabaseDao for SchedulePremise
 *
 */
public enum SchedulePremiseDaoImpl implements SchedulePremiseDao {
    INSTANCE;

    /**
     * Maps the three link columns into the summary type; fetchSummariesBySchedule,
     * fetchSummariesByPremise and fetchAllSummaries all feed it a schedule_premise SELECT *.
     */
    private static final RowMapper<SchedulePremiseSummary> SCHEDULE_PREMISE_SUMMARY_ROW_MAPPER =
            new RowMapper<SchedulePremiseSummary>() {
                @Override
                protected SchedulePremiseSummary mapRow(Cursor cursor, int rownum) {
                    return new SchedulePremiseSummary(
                            SQLUtils.getLong(cursor, "schedule_premise_id"),
                            SQLUtils.getLong(cursor, "schedule_id"),
                            SQLUtils.getLong(cursor, "premise_id")
                    );
                }
            };

    /**
     * Same three columns as the summary mapper, mapped into the domain type.
     */
    private static final RowMapper<SchedulePremise> SCHEDULE_PREMISE_ROW_MAPPER =
            new RowMapper<SchedulePremise>() {
                @Override
                protected SchedulePremise mapRow(Cursor cursor, int rownum) {
                    return new SchedulePremise(
                            SQLUtils.getLong(cursor, "schedule_premise_id"),
                            SQLUtils.getLong(cursor, "schedule_id"),
                            SQLUtils.getLong(cursor, "premise_id")
                    );
                }
            };

    private DatabaseService databaseService;

    private SchedulePremiseDaoImpl() {
        databaseService = DatabaseServiceImpl.INSTANCE;
    }

    @Override
    public SchedulePremise fetch(Long id) {
        // A null id returns null with no query; otherwise the row is matched on
        // schedule_premise_id.
        return id == null ? null : SCHEDULE_PREMISE_ROW_MAPPER.uniqueResult(
                databaseService.query(
                        "SELECT * FROM schedule_premise" +
                                " WHERE schedule_premise_id = ?",
                        new String[]{id.toString()}
                )
        );
    }

    @Override
    public SchedulePremiseSummary findSummary(Long id) {
        // Same query as fetch, differing only in the mapper that builds the result.
        return id == null ? null : SCHEDULE_PREMISE_SUMMARY_ROW_MAPPER.uniqueResult(
                databaseService.query(
                        "SELECT * FROM schedule_premise" +
                                " WHERE schedule_premise_id = ?",
                        new String[]{id.toString()}
                )
        );
    }

    @Override
    public Long save(SchedulePremise schedulePremise) {
        // Rejects a null link with NullPointerException before the existence check.
        Validate.notNull(schedulePremise, "'schedule_premise' is required.");

        // A null id makes fetch return null, so the link is inserted; an id that already has a row
        // leads to an update.
        SchedulePremise existing = fetch(schedulePremise.getId());

        return existing == null ? insert(schedulePremise) : update(schedulePremise);
    }

    private long insert(SchedulePremise sp) {
        return databaseService.insert("schedule_premise", buildUpdateValues(sp));
    }

    private ContentValues buildUpdateValues(SchedulePremise sp) {
        ContentValues values = new ContentValues();
        // The id goes into the values, so an insert stores the caller's id as given.
        values.put("schedule_premise_id", sp.getId());
        values.put("schedule_id", sp.getScheduleId());
        values.put("premise_id", sp.getPremiseId());
        return values;
    }

    private long update(SchedulePremise sp) {
        int updated = databaseService.update(
                "schedule_premise",
                buildUpdateValues(sp),
                "schedule_premise_id = ?",
                new String[]{sp.getId().toString()}
        );
        // Zero or several updated rows both end in AssertException.
        if (updated != 1) {
            throw new AssertException("Could not update record id '" + sp.getId() + "'.");
        }

        return sp.getId();
    }

    @Override
    public List<SchedulePremiseSummary> fetchAllSummaries() {
        return SCHEDULE_PREMISE_SUMMARY_ROW_MAPPER.list(
                databaseService.query(
                        "SELECT * FROM schedule_premise ",
                        null
                )
        );
    }


    @Override
    public int delete(Long id) {
        // The id must be non-null; the return value is the number of rows removed.
        return databaseService.delete(
                "schedule_premise",
                "schedule_premise_id = ?",
                new String[]{id.toString()}
        );
    }

    @Override
    public int deleteAll() {
        // Only the table name is given, with an empty where clause and no arguments.
        return databaseService.delete(
                "schedule_premise",
                "",
                null
        );
    }

    @Override
    public List<SchedulePremise> fetchAll() {
        return SCHEDULE_PREMISE_ROW_MAPPER.list(
                databaseService.query(
                        "SELECT * FROM schedule_premise",
                        null
                )
        );
    }

    @Override
    public List<SchedulePremiseSummary> fetchSummariesBySchedule(Long id) {
        // Filters on schedule_id; a null id throws at toString().
        return SCHEDULE_PREMISE_SUMMARY_ROW_MAPPER.list(
                databaseService.query(
                        "SELECT * FROM schedule_premise" +
                                " WHERE schedule_id = ?",
                        new String[]{id.toString()}
                )
        );
    }

    @Override
    public List<SchedulePremiseSummary> fetchSummariesByPremise(Long id) {
        // Filters on premise_id; a null id throws at toString().
        return SCHEDULE_PREMISE_SUMMARY_ROW_MAPPER.list(
                databaseService.query(
                        "SELECT * FROM schedule_premise" +
                                " WHERE premise_id = ?",
                        new String[]{id.toString()}
                )
        );
    }
}
