/*
 * Stores and loads temperature_read_value rows. Each row is one reading tied to a temperature item
 * read, with its temperature, a reading time in milliseconds, in-range and discarded flags, two
 * action references and three text fields. Writes follow one pattern: a null id inserts, and a
 * non-null id updates and must touch exactly one row. Reads come either by temperature item read
 * id or through a three-table join that gathers every value of one temperature item within one
 * procedure log, latest reading first.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import ca.raltenix.worksheets.domain.TemperatureReadValue;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public enum TemperatureReadValueDaoImpl implements TemperatureReadValueDao {

    INSTANCE;

    /**
     * The eleven column names here must match those written by buildValues; reading_date is read
     * back with getLong, as the value stored from getReadingDateMillis.
     */
    private static final RowMapper<TemperatureReadValue> READ_VALUE_ROW_MAPPER =
            new RowMapper<TemperatureReadValue>() {
                @Override
                protected TemperatureReadValue mapRow(Cursor cursor, int rownum) {
                    return new TemperatureReadValue(
                            SQLUtils.getLong(cursor, "temperature_read_value_id"),
                            SQLUtils.getLong(cursor, "temperature_item_read_id"),
                            SQLUtils.getBigDecimal(cursor, "temperature"),
                            SQLUtils.getLong(cursor, "reading_date"),
                            SQLUtils.getBoolean(cursor, "in_range"),
                            SQLUtils.getBoolean(cursor, "discarded"),
                            SQLUtils.getObjectLong(cursor, "action_id"),
                            SQLUtils.getObjectLong(cursor, "action_parameter_id"),
                            SQLUtils.getString(cursor, "skip_reason"),
                            SQLUtils.getString(cursor, "note"),
                            SQLUtils.getString(cursor, "source"));
                }
            };

    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

    @Override
    public int delete(Set<Long> ids) {
        // A null or empty set returns 0 without a database call. Otherwise the ids are joined into
        // the IN list text, so ids 12 and 15 give temperature_read_value_id IN (12, 15), in the
        // set's iteration order.
        return ids != null && !ids.isEmpty()
                ? databaseService.delete("temperature_read_value",
                "temperature_read_value_id IN " + "(" + TextUtils.join(", ", ids) + "); ", null)
                : 0;
    }

    @Override
    public Long save(TemperatureReadValue value) {
        Validate.notNull(value, "'value' is required.");

        // A non-null id is never inserted: if no row has it, update throws AssertException.
        return (value.getId() == null) ? insert(value) : update(value);
    }

    private long insert(TemperatureReadValue value) {
        return databaseService.insert("temperature_read_value", buildValues(value));
    }

    /**
     * The value's id is not written, so the key comes from the database on insert and stays fixed
     * on update. The temperature is stored as a Double through doubleValue; a null temperature is
     * stored as null and is never dereferenced.
     */
    private ContentValues buildValues(TemperatureReadValue value) {
        ContentValues values = new ContentValues();
        values.put("temperature", value.getTemperature() == null
                ? null : value.getTemperature().doubleValue());
        values.put("temperature_item_read_id", value.getTemperatureItemReadId());
        values.put("reading_date", value.getReadingDateMillis());
        values.put("in_range", value.isInRange());
        values.put("discarded", value.isDiscarded());
        values.put("action_id", value.getActionId());
        values.put("action_parameter_id", value.getActionParameterId());
        values.put("skip_reason", value.getSkipReason());
        values.put("note", value.getNote());
        values.put("source", value.getSource());

        return values;
    }

    private long update(TemperatureReadValue temperatureReadValue) {
        Long id = temperatureReadValue.getId();
        int updateCount =
                databaseService.update("temperature_read_value",
                        buildValues(temperatureReadValue),
                        "temperature_read_value_id = ?",
                        new String[]{temperatureReadValue.getId().toString()});
        // Any count but one, zero included, raises AssertException naming the id.
        if (updateCount != 1) {
            throw new AssertException("Could not update record id '" + id + "'.");
        }

        return id;
    }

    @Override
    public List<TemperatureReadValue> fetchByTemperatureItemRead(Long temperatureItemReadId) {
        Validate.notNull(temperatureItemReadId, "'temperatureItemReadId' is required.");

        // There is no ORDER BY, so values for one item read come in whatever order the database
        // returns them.
        String sql = "SELECT * FROM temperature_read_value"
                + " tr WHERE tr.temperature_item_read_id = ? ";

        return READ_VALUE_ROW_MAPPER.list(databaseService.query(sql, new String[]{temperatureItemReadId.toString()}));
    }

    @Override
    public int deleteByTemperatureItemRead(Long temperatureItemReadId) {
        // The id must be non-null, since toString is called on it without a Validate check.
        return databaseService.delete("temperature_read_value",
                "temperature_item_read_id = ?",
                new String[]{temperatureItemReadId.toString()});
    }

    @Override
    public List<TemperatureReadValue> fetchByTemperatureItemAndProcedureLog(Long temperatureItemId,
                                                                            Long procedureLogId) {
        Validate.notNull(temperatureItemId, "'temperatureItemId' is required.");
        Validate.notNull(procedureLogId, "'procedureLogId' is required.");

        // The join goes from each value to its temperature_item_read, then to that read's
        // procedure_log_entry. It keeps rows whose item read points at the given temperature item
        // and whose log entry belongs to the given procedure log. The bind order matches the
        // placeholders: item id first, then log id. Sorting reading_date descending puts larger
        // values first, so a reading stored as 5000 comes before one stored as 2000.
        String sql = " SELECT trv.* "
                + " FROM temperature_read_value trv "
                + " INNER JOIN temperature_item_read tir ON"
                + " tir.temperature_item_read_id = trv.temperature_item_read_id "
                + " INNER JOIN procedure_log_entry ple ON"
                + " tir.procedure_log_entry_id = ple.procedure_log_entry_id "
                + " WHERE tir.temperature_item_id = ? "
                + " AND ple.procedure_log_id = ? "
                + " ORDER BY trv.reading_date DESC ";

        return READ_VALUE_ROW_MAPPER.list(databaseService.query(sql, new String[]{
                temperatureItemId.toString(), procedureLogId.toString()}));
    }

}
