/*
 * Maps checklist_item_parameter rows to either full ChecklistItemParameter objects or
 * ChecklistItemParameterSummary DTOs, using two mappers that read the same five columns. Both list
 * queries filter by owning checklist item and sort by parameter id. Save picks insert or update
 * from whether a row with the parameter's id already exists, and update must touch exactly one
 * row. Deletes take one id, a set of ids joined into an IN clause, an owning item id, or nothing
 * to clear the table.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import ca.raltenix.worksheets.domain.ChecklistItemParameter;
import ca.raltenix.worksheets.dto.ChecklistItemParameterSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public enum ChecklistItemParameterDaoImpl implements ChecklistItemParameterDao {

    INSTANCE;

    /**
     * int_value is read as an object Integer rather than a primitive int.
     */
    private static final RowMapper<ChecklistItemParameter> PARAMETER_ROW_MAPPER =
            new RowMapper<ChecklistItemParameter>() {
                @Override
                protected ChecklistItemParameter mapRow(Cursor cursor, int rownum) {
                    return new ChecklistItemParameter(
                            SQLUtils.getLong(cursor, "checklist_item_parameter_id"),
                            SQLUtils.getLong(cursor, "checklist_item_id"),
                            SQLUtils.getObjectInteger(cursor, "int_value"),
                            SQLUtils.getString(cursor, "string_value"),
                            SQLUtils.getString(cursor, "checklist_item_parameter_type"));
                }
            };
    /**
     * Same columns in the same order as PARAMETER_ROW_MAPPER; only the result type differs.
     */
    private static final RowMapper<ChecklistItemParameterSummary> SUMMARY_ROW_MAPPER =
            new RowMapper<ChecklistItemParameterSummary>() {
                @Override
                protected ChecklistItemParameterSummary mapRow(Cursor cursor, int rownum) {
                    return new ChecklistItemParameterSummary(
                            SQLUtils.getLong(cursor, "checklist_item_parameter_id"),
                            SQLUtils.getLong(cursor, "checklist_item_id"),
                            SQLUtils.getObjectInteger(cursor, "int_value"),
                            SQLUtils.getString(cursor, "string_value"),
                            SQLUtils.getString(cursor, "checklist_item_parameter_type"));
                }
            };
    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

    @Override
    public ChecklistItemParameter fetch(Long id) {
        // A null id returns null without querying, so save inserts parameters that have no id yet.
        return id == null ? null : PARAMETER_ROW_MAPPER.uniqueResult(
                databaseService.query("SELECT * FROM checklist_item_parameter WHERE checklist_item_parameter_id = ?",
                        new String[]{id.toString()}));
    }

    @Override
    public int delete(Set<Long> checklistItemParameterIds) {
        // A null or empty set returns 0 without touching the database. Otherwise the ids are
        // written literally into the SQL, so {3, 8} gives "checklist_item_parameter_id IN (3, 8);
        // " with no bind arguments.
        return checklistItemParameterIds != null && !checklistItemParameterIds.isEmpty() ?
                databaseService.delete("checklist_item_parameter",
                        "checklist_item_parameter_id IN (" +
                                TextUtils.join(", ", checklistItemParameterIds) + "); ",
                        null) : 0;
    }

    @Override
    public int delete(Long id) {
        // A null id deletes nothing and returns 0.
        return id != null ? databaseService.delete("checklist_item_parameter",
                "checklist_item_parameter_id = ?", new String[]{id.toString()}) : 0;
    }

    /**
     * A null checklistItemId throws a NullPointerException, because there is no guard here.
     */
    @Override
    public int deleteByChecklistItem(Long checklistItemId) {
        return databaseService.delete("checklist_item_parameter", "checklist_item_id = ?",
                new String[]{checklistItemId.toString()});
    }

    @Override
    public List<ChecklistItemParameter> fetchByChecklistItem(Long checklistItemId) {
        // Validate.notNull throws NullPointerException with this message when the id is null.
        Validate.notNull(checklistItemId, "'checklistItemId' is required.");

        // Sorting by parameter id returns an item's parameters in a stable order.
        return PARAMETER_ROW_MAPPER.list(
                databaseService.query("SELECT" +
                        " * " +
                        " FROM checklist_item_parameter tr " +
                        " WHERE tr.checklist_item_id = ? " +
                        " ORDER BY checklist_item_parameter_id ",
                        new String[]{checklistItemId.toString()}));
    }

    @Override
    public List<ChecklistItemParameterSummary> fetchSummaryByChecklistItem(Long checklistItemId) {
        Validate.notNull(checklistItemId, "'checklistItemId' is required.");

        // Same query and ordering as fetchByChecklistItem, mapped to summaries instead.
        return SUMMARY_ROW_MAPPER.list(
                databaseService.query("SELECT" +
                        " * " +
                        " FROM checklist_item_parameter tr " +
                        " WHERE tr.checklist_item_id = ? " +
                        " ORDER BY checklist_item_parameter_id ",
                        new String[]{checklistItemId.toString()}));
    }

    @Override
    public Long save(ChecklistItemParameter parameter) {
        Validate.notNull(parameter, "'parameter' is required.");

        // The existence check reads the table, so a parameter carrying an id with no matching row
        // is inserted with that id.
        ChecklistItemParameter existing = fetch(parameter.getId());

        return existing == null ? insert(parameter) : update(parameter);
    }

    private long insert(ChecklistItemParameter parameter) {
        return databaseService.insert("checklist_item_parameter", buildValues(parameter));
    }

    private ContentValues buildValues(ChecklistItemParameter parameter) {
        ContentValues values = new ContentValues();
        // The id is written even on insert, where it may be null for a new parameter.
        values.put("checklist_item_parameter_id", parameter.getId());
        values.put("checklist_item_id", parameter.getChecklistItemId());
        values.put("int_value", parameter.getIntValue());
        values.put("string_value", parameter.getStringValue());
        values.put("checklist_item_parameter_type", parameter.getChecklistItemParameterType());
        return values;
    }

    private long update(ChecklistItemParameter parameter) {
        int count = databaseService
                .update("checklist_item_parameter", buildValues(parameter),
                        "checklist_item_parameter_id = ?",
                        new String[]{parameter.getId().toString()});

        // Zero or several matched rows both raise AssertException.
        if (count != 1) {
            throw new AssertException("Could not update record id '" + parameter.getId() + "'.");
        }

        // Returns the id passed in rather than the row count.
        return parameter.getId();

    }

    @Override
    public int deleteAll() {
        // Clears every parameter, whichever item owns it.
        return databaseService.delete("checklist_item_parameter", "", null);
    }

}
