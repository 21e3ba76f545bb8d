/*
 * Reads and writes rows of the form table through the shared DatabaseService and turns each cursor
 * into Form or FormSummary objects with the two row mappers. Lookups by user join form to
 * form_premise and user_premise, so a form is returned only when it is linked to a premise that
 * the user is also linked to. save first fetches by id to choose between insert and update. The
 * enum's single INSTANCE holds the service reference that every query uses.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.Form;
import ca.raltenix.worksheets.dto.FormSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

public enum FormDaoImpl implements FormDao {

    INSTANCE;

    /**
     * Every query, insert, update and delete in this class goes through this one service instance.
     */
    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

    /**
     * Reads the same four columns as FORM_ROW_MAPPER and differs only in the type it builds, so a
     * change to the form columns must be made in both mappers.
     */
    private static final RowMapper<FormSummary> FORM_SUMMARY_ROW_MAPPER = new RowMapper<FormSummary>() {

        @Override
        protected FormSummary mapRow(Cursor cursor, int rownum) {
            return new FormSummary(
                    SQLUtils.getLong(cursor, "form_id"),
                    SQLUtils.getObjectInteger(cursor, "version_number"),
                    SQLUtils.getString(cursor, "name"),
                    SQLUtils.getString(cursor, "form_type"));
        }

    };

    private static final RowMapper<Form> FORM_ROW_MAPPER = new RowMapper<Form>() {

        @Override
        protected Form mapRow(Cursor cursor, int rownum) {
            return new Form(
                    SQLUtils.getLong(cursor, "form_id"),
                    SQLUtils.getObjectInteger(cursor, "version_number"),
                    SQLUtils.getString(cursor, "name"),
                    SQLUtils.getString(cursor, "form_type"));
        }

    };

    @Override
    public List<FormSummary> fetchSummariesByUser(String username) {
        // A null user gets a new, empty list, and no query is run.
        if (username == null) {
            return new ArrayList<>();
        }
        // DISTINCT removes the duplicate rows the joins produce: if form 5 is linked to premises 1
        // and 2 and the user is linked to both, the join gives two rows for form 5 and the result
        // holds one. COLLATE NOCASE lets "Bob" match "bob", and the name ordering also ignores
        // case.
        String sql = "SELECT DISTINCT f.* FROM form f "
                + "INNER JOIN form_premise fp on f.form_id = fp.form_id "
                + " INNER JOIN user_premise up on fp.premise_id = up.premise_id "
                + " WHERE up.username = ? COLLATE NOCASE "
                + " ORDER BY f.name COLLATE NOCASE ";
        Cursor cursor = databaseService.query(sql, new String[]{username});
        return FORM_SUMMARY_ROW_MAPPER.list(cursor);
    }

    @Override
    public List<FormSummary> fetchSummariesByUserAndPremise(String username, Long premiseId) {
        if (username == null || premiseId == null) {
            return new ArrayList<>();
        }
        // This is the same join as fetchSummariesByUser, further limited to one premise. The
        // premise id is bound as its decimal string.
        String sql = "SELECT DISTINCT f.* FROM form f "
                + "INNER JOIN form_premise fp on f.form_id = fp.form_id "
                + " INNER JOIN user_premise up on fp.premise_id = up.premise_id "
                + " WHERE up.username = ? "
                + " COLLATE NOCASE "
                + "   AND up.premise_id = ? "
                + " ORDER BY f.name COLLATE NOCASE ";
        Cursor cursor = databaseService.query(sql, new String[]{username, premiseId.toString()});
        return FORM_SUMMARY_ROW_MAPPER.list(cursor);
    }

    @Override
    public Long save(Form form) {
        Validate.notNull(form, "'form' is required.");

        // fetch(null) returns null, so a form without an id is always inserted. An id with no
        // matching row is also inserted, and only an id already in the table leads to an update.
        Form existingRecord = fetch(form.getId());
        if (existingRecord == null) {
            return insert(form);
        } else {
            return update(form);
        }
    }

    private long insert(Form form) {
        // The value returned by the service's insert is passed back to save as the form's id.
        return databaseService.insert("form", buildUpdateValues(form));
    }

    /**
     * The same values serve both insert and update. Because form_id is included, an update
     * rewrites the id column with the value it is matched on.
     */
    private ContentValues buildUpdateValues(Form wsForm) {
        ContentValues values = new ContentValues();
        values.put("form_id", wsForm.getId());
        values.put("version_number", wsForm.getVersionNumber());
        values.put("name", wsForm.getName());
        values.put("form_type", wsForm.getType());
        return values;
    }

    private long update(Form form) {
        ContentValues values = buildUpdateValues(form);
        String[] whereArgs = {form.getId().toString()};
        int count = databaseService.update("form", values,
                "form_id = ?", whereArgs);
        // Any count other than exactly one throws. For example, if the row is deleted between the
        // fetch in save and this update, count is 0 and AssertException is raised.
        if (count != 1) {
            throw new AssertException("Could not update record id '" + form.getId() + "'.");
        }
        return form.getId();
    }

    @Override
    public List<FormSummary> fetchAllSummaries() {
        String sql = "SELECT * FROM form"
                + " ORDER BY name COLLATE NOCASE ";
        // There are no placeholders, so no arguments are passed.
        Cursor cursor = databaseService.query(sql, null);
        return FORM_SUMMARY_ROW_MAPPER.list(cursor);
    }

    @Override
    public Form fetch(Long id) {
        if (id == null) {
            return null;
        }
        String sql = "SELECT * FROM form"
                + " WHERE form_id = ?";
        Cursor cursor = databaseService.query(sql, new String[]{id.toString()});
        // form_id is matched exactly, and uniqueResult turns the cursor into a single Form or
        // null.
        return FORM_ROW_MAPPER.uniqueResult(cursor);
    }

    @Override
    public FormSummary findSummary(Long id) {
        if (id == null) {
            return null;
        }
        String sql = "SELECT * FROM form"
                + " WHERE form_id = ?";
        Cursor cursor = databaseService.query(sql, new String[]{id.toString()});
        return FORM_SUMMARY_ROW_MAPPER.uniqueResult(cursor);
    }

    @Override
    public List<Form> findByName(String name) {
        // The plain = comparison is case-sensitive in SQLite, unlike the NOCASE matching and
        // ordering used by the user lookups. It can return several forms that share a name.
        String sql = "SELECT * FROM form"
                + " WHERE name = ?";
        Cursor cursor = databaseService.query(sql, new String[]{name});
        return FORM_ROW_MAPPER.list(cursor);
    }

    /**
     * id must not be null, because toString is called on it. The result is the number of rows
     * removed.
     */
    @Override
    public int delete(Long id) {
        // Delete this form
        return databaseService.delete("form",
                "form_id = ?", new String[]{id.toString()});
    }

    @Override
    public int deleteAll() {
        // An empty where clause with no arguments puts no condition on the delete of form rows.
        return databaseService.delete("form", "", null);
    }

    @Override
    public List<Form> fetchAll() {
        // No ORDER BY is used, unlike fetchAllSummaries, so row order is whatever the database
        // returns.
        String sql = "SELECT * FROM form";
        Cursor cursor = databaseService.query(sql, null);
        return FORM_ROW_MAPPER.list(cursor);
    }
}
