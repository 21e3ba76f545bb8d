/*
 * Keeps messages in the outstanding_message table, each with form and premise ids, a key, text, a
 * level, and received and expiry timestamps. The key acts as the message's identity: save looks
 * the message up by key and, on a match, copies the stored id onto the passed object before
 * updating. Saving a known key therefore replaces the old row instead of adding a second one.
 * Expiry is judged against System.currentTimeMillis at the moment of each call, and both row
 * mappers read the same eight columns.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.OutstandingMessage;
import ca.raltenix.worksheets.dto.OutstandingMessageSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

public enum OutstandingMessageDaoImpl implements OutstandingMessageDao {

    INSTANCE;

    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

    /**
     * ITEM_ROW_MAPPER and SUMMARY_ROW_MAPPER read identical columns, so a schema change must be
     * applied to both.
     */
    private static final RowMapper<OutstandingMessage> ITEM_ROW_MAPPER = new RowMapper<OutstandingMessage>() {

        @Override
        protected OutstandingMessage mapRow(Cursor cursor, int rownum) {
            // The received and expiry dates are read as longs, and expiry_date is compared with
            // the current epoch milliseconds in deleteExpired and fetchExpired.
            return new OutstandingMessage(
                    SQLUtils.getLong(cursor, "outstanding_message_id"),
                    SQLUtils.getLong(cursor, "form_id"),
                    SQLUtils.getLong(cursor, "premise_id"),
                    SQLUtils.getString(cursor, "key"),
                    SQLUtils.getString(cursor, "message"),
                    SQLUtils.getString(cursor, "message_level"),
                    SQLUtils.getLong(cursor, "received_date"),
                    SQLUtils.getLong(cursor, "expiry_date"));
        }

    };

    private static final RowMapper<OutstandingMessageSummary> SUMMARY_ROW_MAPPER = new RowMapper<OutstandingMessageSummary>() {

        @Override
        protected OutstandingMessageSummary mapRow(Cursor cursor, int rownum) {
            return new OutstandingMessageSummary(
                    SQLUtils.getLong(cursor, "outstanding_message_id"),
                    SQLUtils.getLong(cursor, "form_id"),
                    SQLUtils.getLong(cursor, "premise_id"),
                    SQLUtils.getString(cursor, "key"),
                    SQLUtils.getString(cursor, "message"),
                    SQLUtils.getString(cursor, "message_level"),
                    SQLUtils.getLong(cursor, "received_date"),
                    SQLUtils.getLong(cursor, "expiry_date"));
        }

    };


    @Override
    public OutstandingMessage fetch(Long id) {
        if (id == null) {
            return null;
        }
        String sql = "SELECT * FROM outstanding_message"
                + " WHERE outstanding_message_id = ?";
        Cursor cursor = databaseService.query(sql, new String[]{id.toString()});
        return ITEM_ROW_MAPPER.uniqueResult(cursor);
    }

    @Override
    public OutstandingMessage fetchByKey(String key) {
        if (key == null) {
            return null;
        }
        // uniqueResult returns the single message with this key, or null when none exists.
        String selection = " WHERE key = ?";
        String sql = "SELECT * FROM outstanding_message" + selection;
        Cursor cursor = databaseService.query(sql, new String[]{key});
        return ITEM_ROW_MAPPER.uniqueResult(cursor);
    }

    @Override
    public List<OutstandingMessage> fetchAll() {
        String sql = "SELECT * FROM outstanding_message";
        Cursor cursor = databaseService.query(sql, null);
        return ITEM_ROW_MAPPER.list(cursor);
    }

    @Override
    public Long save(OutstandingMessage outstandingMessage) {
        // outstandingMessage must not be null, because getKey is called before any check. A null
        // key makes fetchByKey return null, so that message is inserted.
        Long id;
        OutstandingMessage existingOutstandingMessage = fetchByKey(outstandingMessage.getKey());
        if (existingOutstandingMessage == null) {
            // The service's insert result, boxed to Long, becomes the returned id.
            id = insert(outstandingMessage);
        } else {
            // This changes the caller's object. For example, if key "k" is stored as id 9, the
            // passed message gets id 9, row 9 is overwritten, and 9 is returned.
            outstandingMessage.setId(existingOutstandingMessage.getId());
            id = update(outstandingMessage);
        }
        return id;
    }

    private long insert(OutstandingMessage outstandingMessage) {
        ContentValues values = buildUpdateValues(outstandingMessage);
        return databaseService.insert("outstanding_message", values);
    }

    private ContentValues buildUpdateValues(OutstandingMessage outstandingMessage) {
        ContentValues values = new ContentValues();
        values.put("outstanding_message_id", outstandingMessage.getId());
        values.put("form_id", outstandingMessage.getFormId());
        values.put("premise_id", outstandingMessage.getPremiseId());
        values.put("key", outstandingMessage.getKey());
        values.put("message", outstandingMessage.getMessage());
        values.put("message_level", outstandingMessage.getMessageLevel());
        values.put("received_date", outstandingMessage.getReceivedDate());
        values.put("expiry_date", outstandingMessage.getExpiryDate());
        return values;
    }

    private long update(OutstandingMessage outstandingMessage) {
        // When called from save, the id has just been copied from the stored row. These Validate
        // calls throw NullPointerException if update is reached without one.
        Validate.notNull(outstandingMessage, "'outstanding_message' is required");
        Validate.notNull(outstandingMessage.getId(), "'outstanding_message.id' is required");
        ContentValues values = buildUpdateValues(outstandingMessage);
        String[] whereArgs = {outstandingMessage.getId().toString()};
        int count = databaseService.update("outstanding_message", values,
                "outstanding_message_id = ?", whereArgs);
        // A count other than exactly one, such as 0 when the row was removed after the key lookup,
        // raises AssertException.
        if (count != 1) {
            throw new AssertException("Could not update record id '" + outstandingMessage.getId() + "'.");
        }
        return outstandingMessage.getId();
    }

    @Override
    public int delete(Long id) {
        // id must not be null, because toString is called on it.
        return databaseService.delete("outstanding_message",
                "outstanding_message_id = ?", new String[]{id.toString()});
    }

    @Override
    public int deleteExpired() {
        // The strict less-than keeps a message whose expiry_date equals the current millisecond.
        Long currentTimestamp = System.currentTimeMillis();
        String selection = "expiry_date < ?";
        return databaseService.delete("outstanding_message", selection, new String[]{currentTimestamp.toString()});
    }

    @Override
    public List<OutstandingMessageSummary> fetchExpired() {
        // This reads the clock on its own. If fetchExpired and then deleteExpired are called, a
        // message that expires between the two calls is deleted without having been fetched.
        Long currentTimestamp = System.currentTimeMillis();
        String sql = "SELECT DISTINCT om.* FROM outstanding_message om "
                + " WHERE om.expiry_date < ? ";
        Cursor cursor = databaseService.query(sql, new String[]{currentTimestamp.toString()});
        return SUMMARY_ROW_MAPPER.list(cursor);
    }

    @Override
    public int deleteByKey(String key) {
        // The result is the number of rows removed for this key.
        return databaseService.delete("outstanding_message",
                "key = ?",
                new String[]{key});
    }

    @Override
    public int deleteAll() {
        // An empty where clause with no arguments puts no condition on the delete of message rows.
        return databaseService.delete("outstanding_message", "", null);
    }

    @Override
    public OutstandingMessageSummary fetchSummaryByFormAndPremise(Long form_id, Long premise_id) {
        // A null for either id returns null without running a query.
        if (form_id == null || premise_id == null) {
            return null;
        }
        String sql = "SELECT DISTINCT om.* FROM outstanding_message om "
                + " WHERE om.form_id = ? "
                + "   AND om.premise_id = ? ";
        Cursor cursor = databaseService.query(sql, new String[]{form_id.toString(), premise_id.toString()});
        // uniqueResult treats the form and premise pair as matching at most one message.
        return SUMMARY_ROW_MAPPER.uniqueResult(cursor);
    }

    @Override
    public List<OutstandingMessageSummary> fetchSummariesByPremise(Long premise_id) {
        // A null premise returns null rather than an empty list, so callers must check for null
        // before iterating.
        if (premise_id == null) {
            return null;
        }
        String sql = "SELECT DISTINCT om.* FROM outstanding_message om "
                + " WHERE om.premise_id = ? ";
        Cursor cursor = databaseService.query(sql, new String[]{premise_id.toString()});
        return SUMMARY_ROW_MAPPER.list(cursor);
    }

}
