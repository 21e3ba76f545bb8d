/*
 * Reads and writes rows of the premise table through the shared DatabaseService, turning each
 * cursor row into a Premise or a PremiseSummary with one of two row mappers. Single-row lookups
 * return null for a null id without querying. The user-filtered list lookups return a new empty
 * list when a needed argument is null. save looks the id up first to choose between insert and
 * update, so the private insert and update are reached only through it.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.Premise;
import ca.raltenix.worksheets.dto.PremiseSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * The single INSTANCE constant is the only instance, so every caller shares it and its one
 * databaseService field.
 */
public enum PremiseDaoImpl implements PremiseDao {
    INSTANCE;

    /**
     * Used by every query that returns summaries, including the joined ones, which select p.* so
     * the premise_id, name and timezone column names stay the same.
     */
    private static final RowMapper<PremiseSummary> PREMISE_SUMMARY_ROW_MAPPER = new RowMapper<PremiseSummary>() {
        @Override
        protected PremiseSummary mapRow(Cursor cursor, int rownum) {
            return new PremiseSummary(
                    SQLUtils.getLong(cursor, "premise_id"),
                    SQLUtils.getString(cursor, "name"),
                    SQLUtils.getString(cursor, "timezone")
            );
        }
    };

    /**
     * Reads the same three columns as the summary mapper but builds the full Premise domain
     * object.
     */
    private static final RowMapper<Premise> PREMISE_ROW_MAPPER = new RowMapper<Premise>() {
        @Override
        protected Premise mapRow(Cursor cursor, int rownum) {
            return new Premise(
                    SQLUtils.getLong(cursor, "premise_id"),
                    SQLUtils.getString(cursor, "name"),
                    SQLUtils.getString(cursor, "timezone")
            );
        }
    };

    /**
     * Every query and write in this enum goes through this shared database singleton.
     */
    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

    @Override
    public Premise fetch(Long id) {
        return id == null ? null :
                PREMISE_ROW_MAPPER.uniqueResult(
                        databaseService.query("SELECT * FROM premise WHERE premise_id = ?",
                                new String[]{id.toString()}));
    }

    @Override
    public PremiseSummary findSummary(Long id) {
        return id == null ? null :
                PREMISE_SUMMARY_ROW_MAPPER.uniqueResult(
                        databaseService.query("SELECT * FROM premise WHERE premise_id = ?",
                                new String[]{id.toString()}));
    }

    @Override
    public PremiseSummary findWithRequiredUser(Long id) {
        // A premise is returned only when at least one user_premise row references it; a premise
        // with no linked user gives no row, and a null id gives null without a query.
        return id == null ? null :
                PREMISE_SUMMARY_ROW_MAPPER.uniqueResult(
                        databaseService.query("SELECT * FROM premise p INNER JOIN user_premise up ON p.premise_id = up.premise_id WHERE p.premise_id = ?",
                                new String[]{id.toString()}));
    }

    @Override
    public Long save(Premise premise) {
        Validate.notNull(premise, "'premise' is required.");

        // A null id makes fetch return null, so the premise is inserted. A non-null id that is not
        // yet in the table is also inserted, keeping the caller's id because buildUpdateValues
        // writes premise_id.
        Premise existingPremise = fetch(premise.getId());
        return existingPremise == null ? insert(premise) : update(premise);
    }

    private long insert(Premise premise) {
        return databaseService.insert("premise", buildUpdateValues(premise));
    }

    /**
     * Shared by insert and update, so premise_id is always written; on update it rewrites the key
     * with the same value the row is matched on.
     */
    private ContentValues buildUpdateValues(Premise premise) {
        final ContentValues values = new ContentValues();
        values.put("premise_id", premise.getId());
        values.put("name", premise.getName());
        values.put("timezone", premise.getTimeZone());
        return values;
    }

    private long update(Premise premise) {
        int updateCount = databaseService.update(
                "premise", buildUpdateValues(premise), "premise_id = ?",
                new String[]{premise.getId().toString()}
        );

        // Anything other than exactly one changed row is an error, for example 0 when no row with
        // this id exists at update time.
        if (updateCount != 1) {
            throw new AssertException("Could not update record id '" + premise.getId() + "'.");
        }

        return premise.getId();
    }

    @Override
    public List<PremiseSummary> fetchAllSummaries() {
        // Summaries come back sorted by name, while fetchAll applies no ORDER BY.
        return PREMISE_SUMMARY_ROW_MAPPER.list(
                databaseService.query("SELECT * FROM premise ORDER BY name", null));
    }

    @Override
    public List<Premise> findByName(String name) {
        // Exact match on name, so several premises can share a name and all of them are returned.
        return PREMISE_ROW_MAPPER.list(
                databaseService.query("SELECT * FROM premise WHERE name = ?", new String[]{name}));
    }

    @Override
    public int delete(Long premiseId) {
        return databaseService.delete("premise", "premise_id = ?", new String[]{premiseId.toString()});
    }

    @Override
    public int deleteAll() {
        return databaseService.delete("premise", "", null);
    }

    @Override
    public List<Premise> fetchAll() {
        return PREMISE_ROW_MAPPER.list(databaseService.query("SELECT * FROM premise", null));
    }

    @Override
    public List<PremiseSummary> fetchSummariesByUserAndForm(String username, Long formId) {
        // Queries only when both arguments are non-null, otherwise returns a new empty list.
        // DISTINCT collapses repeated rows when several link rows match the same premise, and
        // COLLATE NOCASE makes the username match ignore letter case, so 'Ann' matches 'ann'.
        return username != null && formId != null ?
                PREMISE_SUMMARY_ROW_MAPPER.list(
                        databaseService.query(
                                "SELECT DISTINCT p.* FROM premise p INNER JOIN form_premise fp on p.premise_id = fp.premise_id  INNER JOIN user_premise up on p.premise_id = up.premise_id  WHERE up.username = ? COLLATE NOCASE  AND fp.form_id = ? ",
                                new String[]{username, formId.toString()})) :
                new ArrayList<PremiseSummary>();
    }

    @Override
    public List<PremiseSummary> fetchSummariesByUser(String username) {
        // Same case-insensitive user match as the method above, without the form filter; a null
        // username short-circuits to an empty list.
        return username == null ? new ArrayList<PremiseSummary>() :
                PREMISE_SUMMARY_ROW_MAPPER.list(
                        databaseService.query(
                                "SELECT DISTINCT p.* FROM premise p  INNER JOIN user_premise up on p.premise_id = up.premise_id  WHERE up.username = ? COLLATE NOCASE ",
                                new String[]{username})
                );
    }
}
