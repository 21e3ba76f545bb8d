/*
 * Reads and writes rows of the temperature_range table through the shared DatabaseService
 * singleton, turning cursor rows into TemperatureRange or TemperatureRangeSummary objects with two
 * static row mappers. Saving is an upsert: a lookup by id decides between insert and update. The
 * rows of temperature_range_part are reached through TemperatureRangePartDaoImpl: they are
 * attached after a range is loaded, and they are deleted before the range row itself is deleted.
 * Lookups that take a nullable id or name return null for a null argument instead of querying,
 * while the form and action lookups reject null through Validate.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.TemperatureRange;
import ca.raltenix.worksheets.dto.TemperatureRangeSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * The single enum constant makes this DAO one shared instance, reached as INSTANCE.
 */
public enum TemperatureRangeDaoImpl implements TemperatureRangeDao {

    INSTANCE;

    /**
     * Reads the temperature_range_id, form_id and name columns by name into a summary;
     * RANGE_ROW_MAPPER reads the same three columns into the full domain object.
     */
    private static final RowMapper<TemperatureRangeSummary> RANGE_SUMMARY_ROW_MAPPER = new RowMapper<TemperatureRangeSummary>() {

        @Override
        protected TemperatureRangeSummary mapRow(Cursor cursor, int rownum) {
            return new TemperatureRangeSummary(
                    SQLUtils.getLong(cursor, "temperature_range_id"),
                    SQLUtils.getLong(cursor, "form_id"),
                    SQLUtils.getString(cursor, "name"));
        }
    };

    private static final RowMapper<TemperatureRange> RANGE_ROW_MAPPER = new RowMapper<TemperatureRange>() {

        @Override
        protected TemperatureRange mapRow(Cursor cursor, int rownum) {
            return new TemperatureRange(
                    SQLUtils.getLong(cursor, "temperature_range_id"),
                    SQLUtils.getLong(cursor, "form_id"),
                    SQLUtils.getString(cursor, "name"));
        }
    };

    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

    /**
     * Used to load a range's parts and to remove them before the range row is deleted.
     */
    private TemperatureRangePartDao temperatureRangePartDao = TemperatureRangePartDaoImpl.INSTANCE;


    @Override
    public Long save(TemperatureRange temperatureRange) {
        Validate.notNull(temperatureRange, "'range' is required.");
        // The stored row, not the id alone, decides between insert and update. A null id makes
        // fetch return null without querying, and so does an id with no row; both lead to insert.
        // For example, a range carrying id 5 that is not yet stored is inserted with id 5, because
        // buildValues writes the id column too.
        TemperatureRange found = fetch(temperatureRange.getId());

        return (found == null)
                ? insert(temperatureRange)
                : update(temperatureRange);
    }

    private long insert(TemperatureRange temperatureRange) {
        return databaseService.insert(
                "temperature_range", buildValues(temperatureRange));
    }

    /**
     * The primary key column is included, so an insert keeps the caller's id, and an update
     * rewrites it with the same value used in its where clause.
     */
    private ContentValues buildValues(TemperatureRange temperatureRange) {
        ContentValues values = new ContentValues();
        values.put("temperature_range_id", temperatureRange.getId());
        values.put("form_id", temperatureRange.getFormId());
        values.put("name", temperatureRange.getName());
        return values;
    }

    private long update(TemperatureRange temperatureRange) {
        Long id = temperatureRange.getId();
        int updateCount =
                databaseService.update("temperature_range",
                        buildValues(temperatureRange),
                        "temperature_range_id = ?",
                        new String[]{temperatureRange.getId().toString()});
        // Any count other than exactly one raises AssertException, zero included.
        if (updateCount != 1) {
            throw new AssertException("Could not update record id '" + id + "'.");
        }

        return id;
    }

    @Override
    public List<TemperatureRangeSummary> fetchAllSummaries() {
        // Summaries come back sorted by name.
        String sql = "SELECT tc.temperature_range_id"
                + " ,tc.name"
                + " FROM temperature_range tc"
                + " ORDER BY tc.name ";

        return RANGE_SUMMARY_ROW_MAPPER.list(databaseService.query(sql, null));
    }

    @Override
    public TemperatureRange fetchWithRangeParts(Long temperatureRangeId) {
        TemperatureRange result = fetch(temperatureRangeId);
        if (result != null) {
            // Parts are loaded with a second query, ordered by start temperature, and set on the
            // range only when the range exists; a missing id yields null without touching the part
            // table.
            result.setRangeParts(temperatureRangePartDao.fetchByTemperatureRange(result.getId()));
        }

        return result;
    }

    @Override
    public List<TemperatureRange> findByAction(Long actionId) {

        Validate.notNull(actionId, "'actionId' is required.");

        // A null action id is rejected by Validate. DISTINCT collapses a range that matches
        // through several parts with the same action into a single row.
        String sql = "SELECT DISTINCT td.* FROM temperature_range td"
                + " JOIN temperature_range_part tr ON"
                + " tr.temperature_range_alias = td.temperature_range_alias"
                + " AND tr.action_id = ? ";

        return RANGE_ROW_MAPPER.list(databaseService.query(sql, new String[]{actionId.toString()}));
    }

    @Override
    public TemperatureRange find(Long temperatureRangeId) {
        // Returns null for a null id without running a query; otherwise the cursor for the
        // matching id goes to uniqueResult.
        return temperatureRangeId == null ? null :
                RANGE_ROW_MAPPER.uniqueResult(
                        databaseService.query("SELECT * FROM temperature_range" +
                                        " WHERE temperature_range_id = ? ",
                                new String[]{temperatureRangeId.toString()})
                );
    }

    @Override
    public List<TemperatureRange> findByName(String name) {
        // A null name returns null, not an empty list; a non-null name may match several rows, and
        // all of them are returned.
        return name == null ? null :
                RANGE_ROW_MAPPER.list(
                        databaseService.query("SELECT * FROM temperature_range" +
                                        " WHERE name = ? ",
                                new String[]{name})
                );
    }

    private TemperatureRange fetch(Long temperatureRangeId) {

        return temperatureRangeId == null ? null :
                RANGE_ROW_MAPPER.uniqueResult(
                        databaseService.query("SELECT * FROM temperature_range" +
                                        " WHERE temperature_range_id = ? ",
                                new String[]{temperatureRangeId.toString()}
                        )
                );
    }

    @Override
    public int delete(Long id) {
        // Parts are deleted first, and only when the range row is found. The range delete then
        // runs anyway, and its count is what is returned, so an unknown id yields 0 and no part
        // rows are touched.
        TemperatureRange temperatureRange = fetch(id);
        if (temperatureRange != null) {
            temperatureRangePartDao.deleteByTemperatureRange(temperatureRange.getId());
        }

        return databaseService.delete("temperature_range",
                "temperature_range_id = ?", new String[]{id.toString()});
    }

    @Override
    public List<TemperatureRange> fetchAll() {
        return RANGE_ROW_MAPPER.list(
                databaseService.query("SELECT * FROM temperature_range", null));
    }

    @Override
    public int deleteAll() {
        // Part rows are cleared before range rows; only the count of deleted range rows is
        // returned, and the part count is dropped.
        temperatureRangePartDao.deleteAll();
        return databaseService.delete("temperature_range", "", null);
    }

    @Override
    public TemperatureRangeSummary findSummary(Long temperatureRangeId) {
        return temperatureRangeId == null ? null :
                RANGE_SUMMARY_ROW_MAPPER.uniqueResult(
                        databaseService.query("SELECT * FROM temperature_range" +
                                        " WHERE temperature_range_id = ? ",
                                new String[]{temperatureRangeId.toString()})
                );
    }

    @Override
    public List<TemperatureRange> fetchByForm(Long formId) {
        // Unlike the id lookups, a null form id throws from Validate instead of returning null.
        Validate.notNull(formId, "'formId' is required.");
        String sql =
                "SELECT * FROM temperature_range"
                        + " tr WHERE tr.form_id = ? ";
        return RANGE_ROW_MAPPER.list(
                databaseService.query(sql, new String[]{formId.toString()}));
    }

}
