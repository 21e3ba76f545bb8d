/*
 * Persists temperature_range_part rows through the shared DatabaseService; each row holds a start
 * and end temperature, an in_range flag and an action id for one temperature range. Save inserts
 * when the part has no id and otherwise updates that row, insisting that exactly one row changed.
 * Reads by range id return the parts ordered by start temperature, either as domain objects or as
 * summaries built from the same columns. Deletes work by a set of ids, by the owning range, or
 * over the whole table.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import ca.raltenix.worksheets.domain.TemperatureRangePart;
import ca.raltenix.worksheets.dto.TemperatureRangePartSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public enum TemperatureRangePartDaoImpl implements TemperatureRangePartDao {

    INSTANCE;

    /**
     * The temperatures are read through SQLUtils.getBigDecimal, while buildValues writes them as
     * Double values.
     */
    private static final RowMapper<TemperatureRangePart> RANGE_PART_ROW_MAPPER = new RowMapper<TemperatureRangePart>() {
        @Override
        protected TemperatureRangePart mapRow(Cursor cursor, int rownum) {
            return new TemperatureRangePart(
                    SQLUtils.getLong(cursor, "temperature_range_part_id"),
                    SQLUtils.getLong(cursor, "temperature_range_id"),
                    SQLUtils.getBigDecimal(cursor, "start_temperature"),
                    SQLUtils.getBigDecimal(cursor, "end_temperature"),
                    SQLUtils.getBoolean(cursor, "in_range"),
                    SQLUtils.getObjectLong(cursor, "action_id"));
        }
    };

    /**
     * Reads the same six columns as RANGE_PART_ROW_MAPPER, so either mapper can consume the same
     * SELECT * result.
     */
    private static final RowMapper<TemperatureRangePartSummary> SUMMARY_ROW_MAPPER =
            new RowMapper<TemperatureRangePartSummary>() {
                @Override
                protected TemperatureRangePartSummary mapRow(Cursor cursor, int rownum) {
                    return new TemperatureRangePartSummary(
                            SQLUtils.getLong(cursor, "temperature_range_part_id"),
                            SQLUtils.getLong(cursor, "temperature_range_id"),
                            SQLUtils.getBigDecimal(cursor, "start_temperature"),
                            SQLUtils.getBigDecimal(cursor, "end_temperature"),
                            SQLUtils.getBoolean(cursor, "in_range"),
                            SQLUtils.getObjectLong(cursor, "action_id"));
                }
            };

    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

    @Override
    public int delete(Set<Long> ids) {
        // A null or empty set returns 0 without calling the database. The ids are joined into the
        // SQL text rather than bound as arguments, and null is passed for the arguments. A set
        // holding 4 and 9 gives temperature_range_part_id IN (4, 9) or IN (9, 4), depending on the
        // set's iteration order.
        return ids != null && !ids.isEmpty()
                ? databaseService.delete("temperature_range_part",
                "temperature_range_part_id IN " + "(" + TextUtils.join(", ", ids) + "); ", null)
                : 0;
    }

    @Override
    public int deleteByTemperatureRange(Long temperatureRangeId) {
        // There is no Validate check here; the id must be non-null because toString is called on
        // it directly.
        return databaseService.delete("temperature_range_part",
                "temperature_range_id = ?",
                new String[]{temperatureRangeId.toString()});
    }

    @Override
    public List<TemperatureRangePart> fetchByTemperatureRange(Long temperatureRangeId) {
        Validate.notNull(temperatureRangeId, "'temperatureRangeId' is required.");

        // Parts come back in ascending start_temperature order, and that order is what
        // TemperatureRangeDaoImpl.fetchWithRangeParts passes on to its callers.
        String sql =
                "SELECT *"
                        + "  FROM temperature_range_part tr "
                        + " WHERE tr.temperature_range_Id = ? "
                        + " ORDER BY tr.start_temperature ";

        return RANGE_PART_ROW_MAPPER.list(
                databaseService.query(sql, new String[]{temperatureRangeId.toString()}));
    }

    @Override
    public List<TemperatureRangePartSummary> fetchSummaryByTemperatureRange(Long temperatureRangeId) {
        Validate.notNull(temperatureRangeId, "'temperatureRangeId' is required.");

        String sql =
                "SELECT *"
                        + "  FROM temperature_range_part tr "
                        + " WHERE tr.temperature_range_id = ? "
                        + " ORDER BY tr.start_temperature ";

        return SUMMARY_ROW_MAPPER.list(
                databaseService.query(sql, new String[]{temperatureRangeId.toString()}));
    }

    @Override
    public Long save(TemperatureRangePart temperatureRangePart) {

        Validate.notNull(temperatureRangePart, "'range' is required.");

        // Only a null id means a new part. A non-null id always goes to update, which throws
        // AssertException if no row has that id, so a part cannot be inserted with a chosen id.
        return temperatureRangePart.getId() == null ? insert(temperatureRangePart) : update(temperatureRangePart);
    }

    private long insert(TemperatureRangePart temperatureRangePart) {
        return databaseService.insert("temperature_range_part", buildValues(temperatureRangePart));
    }

    /**
     * The part's own id is left out, so an insert gets its key from the database and an update
     * never rewrites it. Temperatures are converted with doubleValue because ContentValues has no
     * BigDecimal overload; a value such as 3.1 is stored as the nearest double, and null stays
     * null.
     */
    private ContentValues buildValues(TemperatureRangePart temperatureRangePart) {

        ContentValues values = new ContentValues();
        Double startTemperature = temperatureRangePart.getStartTemperature() == null
                ? null : temperatureRangePart.getStartTemperature().doubleValue();
        Double endTemperature = temperatureRangePart.getEndTemperature() == null
                ? null : temperatureRangePart.getEndTemperature().doubleValue();
        values.put("start_temperature", startTemperature);
        values.put("end_temperature", endTemperature);
        values.put("in_range", temperatureRangePart.isInRange());
        values.put("action_id", temperatureRangePart.getActionId());
        values.put("temperature_range_id", temperatureRangePart.getTemperatureRangeId());

        return values;
    }

    private long update(TemperatureRangePart temperatureRangePart) {
        Long id = temperatureRangePart.getId();
        int updateCount =
                databaseService.update("temperature_range_part",
                        buildValues(temperatureRangePart),
                        "temperature_range_part_id = ?",
                        new String[]{temperatureRangePart.getId().toString()});
        // Exactly one changed row is required; zero, as for an id that was never stored, raises
        // AssertException.
        if (updateCount != 1) {
            throw new AssertException("Could not update record id '" + id + "'.");
        }

        return id;
    }

    @Override
    public int deleteAll() {
        // The empty where clause and null arguments add no row condition, so this call targets
        // every part row; TemperatureRangeDaoImpl.deleteAll calls it before clearing the ranges.
        return databaseService.delete("temperature_range_part", "", null);
    }


}
