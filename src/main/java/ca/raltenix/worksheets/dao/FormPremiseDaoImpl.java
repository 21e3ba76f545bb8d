/*
 * Stores and reads rows of the form_premise table, where each row links one form to one premise
 * and carries a last completed date in milliseconds. Two row mappers read the same four columns
 * into FormPremise or FormPremiseSummary. save fetches by id to choose between insert and update,
 * and update throws AssertException unless exactly one row changed. All SQL runs through the
 * shared DatabaseService singleton.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.FormPremise;
import ca.raltenix.worksheets.dto.FormPremiseSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

public enum FormPremiseDaoImpl implements FormPremiseDao {

    INSTANCE;

    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

    /**
     * last_completed_date holds the millisecond value that buildUpdateValues writes, and it is
     * read with getObjectLong rather than getLong like the three id columns. Both mappers must
     * stay in step with each other.
     */
    private final static RowMapper<FormPremiseSummary> FORM_PREMISE_SUMMARY_ROW_MAPPER = new RowMapper<FormPremiseSummary>() {

        @Override
        protected FormPremiseSummary mapRow(Cursor cursor, int rownum) {
            return new FormPremiseSummary(
                    SQLUtils.getLong(cursor, "form_premise_id"),
                    SQLUtils.getLong(cursor, "form_id"),
                    SQLUtils.getLong(cursor, "premise_id"),
                    SQLUtils.getObjectLong(cursor, "last_completed_date"));
        }

    };

    private final static RowMapper<FormPremise> FORM_PREMISE_ROW_MAPPER = new RowMapper<FormPremise>() {

        @Override
        protected FormPremise mapRow(Cursor cursor, int rownum) {
            return new FormPremise(
                    SQLUtils.getLong(cursor, "form_premise_id"),
                    SQLUtils.getLong(cursor, "form_id"),
                    SQLUtils.getLong(cursor, "premise_id"),
                    SQLUtils.getObjectLong(cursor, "last_completed_date"));
        }

    };

    @Override
    public FormPremise fetch(Long id) {
        // A null id returns null without running a query.
        if (id == null) {
            return null;
        }
        String sql = "SELECT * FROM form_premise"
                + " WHERE form_premise_id = ?";
        Cursor cursor = databaseService.query(sql, new String[]{id.toString()});
        return FORM_PREMISE_ROW_MAPPER.uniqueResult(cursor);
    }

    @Override
    public FormPremise fetch(Long formId, Long premiseId) {
        if (formId == null || premiseId == null) {
            return null;
        }
        // Both ids are bound as strings. uniqueResult treats the form and premise pair as naming
        // at most one link.
        String sql = "SELECT * FROM form_premise"
                + " WHERE form_id = ? "
                + "AND premise_id = ? ";
        Cursor cursor = databaseService.query(sql, new String[]{formId.toString(), premiseId.toString()});
        return FORM_PREMISE_ROW_MAPPER.uniqueResult(cursor);
    }

    @Override
    public FormPremiseSummary findSummary(Long id) {
        if (id == null) {
            return null;
        }
        String sql = "SELECT * FROM form_premise"
                + " WHERE form_premise_id = ?";
        Cursor cursor = databaseService.query(sql, new String[]{id.toString()});
        return FORM_PREMISE_SUMMARY_ROW_MAPPER.uniqueResult(cursor);
    }

    @Override
    public Long save(FormPremise formPremise) {
        // commons-lang3 Validate.notNull throws NullPointerException with this message when
        // formPremise is null.
        Validate.notNull(formPremise, "'form_premise' is required.");

        // fetch(null) returns null, so a link that has no id yet is inserted.
        FormPremise existingFormPremise = fetch(formPremise.getId());
        if (existingFormPremise == null) {
            return insert(formPremise);
        } else {
            return update(formPremise);
        }
    }

    private long insert(FormPremise formPremise) {
        return databaseService.insert("form_premise", buildUpdateValues(formPremise));
    }

    private ContentValues buildUpdateValues(FormPremise formPremise) {
        ContentValues values = new ContentValues();
        values.put("form_premise_id", formPremise.getId());
        values.put("form_id", formPremise.getFormId());
        values.put("premise_id", formPremise.getPremiseId());
        // The date is written as epoch milliseconds, the same value the mappers read back from
        // last_completed_date.
        values.put("last_completed_date", formPremise.getLastCompletedDateMillis());
        return values;
    }

    private long update(FormPremise formPremise) {
        ContentValues values = buildUpdateValues(formPremise);
        String[] whereArgs = {formPremise.getId().toString()};
        int count = databaseService.update("form_premise", values,
                "form_premise_id = ?", whereArgs);
        // A count of 0, for example when the row was removed after the fetch in save, or a count
        // above 1, raises AssertException.
        if (count != 1) {
            throw new AssertException("Could not update record id '" + formPremise.getId() + "'.");
        }
        return formPremise.getId();
    }

    @Override
    public List<FormPremiseSummary> fetchAllSummaries() {
        // No filter and no ordering are applied.
        String sql = "SELECT * FROM form_premise ";
        Cursor cursor = databaseService.query(sql, null);
        return FORM_PREMISE_SUMMARY_ROW_MAPPER.list(cursor);
    }

    @Override
    public int delete(Long id) {
        // id must not be null, because toString is called on it.
        return databaseService.delete("form_premise",
                "form_premise_id = ?", new String[]{id.toString()});
    }

    @Override
    public int deleteAll() {
        return databaseService.delete("form_premise", "", null);
    }

    @Override
    public List<FormPremise> fetchAll() {
        String sql = "SELECT * FROM form_premise";
        Cursor cursor = databaseService.query(sql, null);
        return FORM_PREMISE_ROW_MAPPER.list(cursor);
    }

    @Override
    public List<FormPremiseSummary> fetchSummariesByForm(Long form_id) {
        // Unlike fetch and findSummary, there is no null guard here: a null form_id throws
        // NullPointerException when toString is called.
        String sql = "SELECT * FROM form_premise"
                + " WHERE form_id = ?";
        Cursor cursor = databaseService.query(sql, new String[]{form_id.toString()});
        return FORM_PREMISE_SUMMARY_ROW_MAPPER.list(cursor);
    }

    @Override
    public List<FormPremiseSummary> fetchSummariesByPremise(Long premise_id) {
        // A null premise_id also fails with NullPointerException on toString.
        String sql = "SELECT * FROM form_premise"
                + " WHERE premise_id = ?";
        Cursor cursor = databaseService.query(sql, new String[]{premise_id.toString()});
        return FORM_PREMISE_SUMMARY_ROW_MAPPER.list(cursor);
    }

}
