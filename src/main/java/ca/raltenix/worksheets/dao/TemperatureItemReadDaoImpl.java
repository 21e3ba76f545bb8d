/*
 * Stores temperature_item_read rows, each linking a procedure log entry to a temperature item, and
 * coordinates with TemperatureReadValueDao for the value rows belonging to each read. Deletes
 * remove a read's value rows before the read rows themselves, and the fetch methods named with
 * values load the read and then attach its values. save picks insert or update only by whether the
 * id is null, with no lookup first.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.TemperatureItemRead;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * DatabaseDao for TemperatureItemRead
 *
 */
public enum TemperatureItemReadDaoImpl implements TemperatureItemReadDao {
    INSTANCE;

    /**
     * Maps only the read id, procedure log entry id and temperature item id; read values are
     * attached separately.
     */
    private static final RowMapper<TemperatureItemRead> READ_ROW_MAPPER = new RowMapper<TemperatureItemRead>() {
        @Override
        protected TemperatureItemRead mapRow(Cursor cursor, int rownum) {
            return new TemperatureItemRead(
                    SQLUtils.getLong(cursor, "temperature_item_read_id"),
                    SQLUtils.getLong(cursor, "procedure_log_entry_id"),
                    SQLUtils.getLong(cursor, "temperature_item_id")
            );
        }
    };

    private DatabaseService databaseService;
    /**
     * Used for the child value rows: loading them onto reads and deleting them before their reads.
     */
    private TemperatureReadValueDao temperatureReadValueDao;

    private TemperatureItemReadDaoImpl() {
        databaseService = DatabaseServiceImpl.INSTANCE;
        temperatureReadValueDao = TemperatureReadValueDaoImpl.INSTANCE;
    }

    @Override
    public Long save(TemperatureItemRead read) {
        Validate.notNull(read, "'read' is required.");
        // A null id means insert and any other id means update, so saving a read whose row is gone
        // fails in update with AssertException.
        return read.getId() == null ? insert(read) : update(read);
    }

    private long insert(TemperatureItemRead read) {
        return databaseService.insert("temperature_item_read", buildValues(read));
    }

    private ContentValues buildValues(TemperatureItemRead read) {
        // The id column is not written; an insert returns whatever databaseService.insert yields,
        // and update matches the row by id in its where clause instead.
        ContentValues values = new ContentValues();
        values.put("procedure_log_entry_id", read.getProcedureLogEntryId());
        values.put("temperature_item_id", read.getTemperatureItemId());
        return values;
    }

    private long update(TemperatureItemRead read) {
        int updated = databaseService.update(
                "temperature_item_read",
                buildValues(read),
                "temperature_item_read_id = ?",
                new String[] { read.getId().toString() }
        );

        // Zero or several updated rows end in AssertException.
        if (updated != 1) {
            throw new AssertException("Could not update record id '" + read.getId() + "'.");
        }

        return read.getId();
    }

    private TemperatureItemRead fetch(Long id) {
        return id == null ? null : READ_ROW_MAPPER.uniqueResult(
                databaseService.query(
                        "SELECT * FROM temperature_item_read" +
                                " WHERE temperature_item_read_id = ? ",
                        new String[] { id.toString() }
                )
        );
    }

    @Override
    public int delete(Long id) {
        // Fetches first so value rows are only deleted for a read that exists, and before the read
        // row is removed.
        TemperatureItemRead temperatureItemRead = fetch(id);
        if (temperatureItemRead != null) {
            temperatureReadValueDao.deleteByTemperatureItemRead(temperatureItemRead.getId());
        }

        // A null id passes the fetch but throws NullPointerException at toString().
        return databaseService.delete(
                "temperature_item_read",
                "temperature_item_read_id = ?",
                new String[] { id.toString() }
        );
    }

    @Override
    public List<TemperatureItemRead> fetchAll() {
        return READ_ROW_MAPPER.list(
                databaseService.query(
                        "SELECT * FROM temperature_item_read",
                        null
                )
        );
    }

    @Override
    public TemperatureItemRead fetchWithTemperatureValues(Long id) {
        // Returns null when the read is missing; otherwise its values are loaded through
        // TemperatureReadValueDao.
        TemperatureItemRead read = fetch(id);

        if (read != null) {
            read.setTemperatureReadValues(
                    temperatureReadValueDao.fetchByTemperatureItemRead(read.getId())
            );
        }

        return read;
    }

    @Override
    public TemperatureItemRead fetchWithTemperatureValuesByTemperatureItemAndProcedureLog(
            Long temperatureItemId, Long procedureLogId
    ) {
        // Joins through procedure_log_entry to procedure_log so a read is matched by the log
        // rather than a single entry; both ids must be non-null.
        TemperatureItemRead read = READ_ROW_MAPPER.uniqueResult(
                databaseService.query(
                        " SELECT tir.*"
                                + " FROM temperature_item_read tir"
                                + " INNER JOIN procedure_log_entry ple"
                                + " on ple.procedure_log_entry_id = "
                                + "tir.procedure_log_entry_id "
                                + " INNER JOIN procedure_log pl"
                                + " ON pl.procedure_log_id = "
                                + "ple.procedure_log_id "
                                + " WHERE tir.temperature_item_id = ? "
                                + "   AND pl.procedure_log_id = ? ",
                        new String[] { temperatureItemId.toString(), procedureLogId.toString() }
                )
        );

        if (read != null) {
            read.setTemperatureReadValues(
                    temperatureReadValueDao.fetchByTemperatureItemRead(read.getId())
            );
        }

        return read;
    }


    @Override
    public List<TemperatureItemRead> findByProcedureLogEntry(Long procedureLogEntryId) {
        // A null entry id returns null rather than an empty list.
        return procedureLogEntryId == null ? null : READ_ROW_MAPPER.list(
                databaseService.query(
                        "SELECT * FROM temperature_item_read" +
                                " WHERE procedure_log_entry_id = ? ",
                        new String[] { procedureLogEntryId.toString() }
                )
        );
    }

    @Override
    public List<TemperatureItemRead> findWithValuesByProcedureLogEntry(Long procedureLogEntryId) {
        List<TemperatureItemRead> reads = findByProcedureLogEntry(procedureLogEntryId);

        if (reads != null) {
            for (TemperatureItemRead read : reads) {
                // Issues one value query per read, so a list of n reads costs n extra queries.
                read.setTemperatureReadValues(
                        temperatureReadValueDao.fetchByTemperatureItemRead(read.getId())
                );
            }
        }

        return reads;
    }

    @Override
    public int deleteByProcedureLogEntry(Long procedureLogEntryId) {
        // Each read's value rows are deleted first, then all reads for the entry in one statement;
        // a null entry id skips the loop and throws at toString() below.
        List<TemperatureItemRead> reads = findByProcedureLogEntry(procedureLogEntryId);
        if (reads != null && !reads.isEmpty()) {
            for (TemperatureItemRead temperatureItemRead : reads) {
                temperatureReadValueDao.deleteByTemperatureItemRead(temperatureItemRead.getId());
            }
        }

        return databaseService.delete(
                "temperature_item_read",
                "procedure_log_entry_id = ?",
                new String[] { procedureLogEntryId.toString() }
        );
    }
}
