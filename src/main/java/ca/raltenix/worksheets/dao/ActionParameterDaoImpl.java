/*
 * Singleton enum that reads and writes the action_parameter table through DatabaseService. The two
 * RowMappers read the same five columns into either ActionParameter or ActionParameterSummary.
 * save chooses insert or update by looking the id up first. ActionDaoImpl calls fetchByAction to
 * attach parameters, and calls deleteByAction and deleteAll before removing action rows.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import ca.raltenix.worksheets.domain.ActionParameter;
import ca.raltenix.worksheets.dto.ActionParameterSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public enum ActionParameterDaoImpl implements ActionParameterDao {

    INSTANCE;

    private static final RowMapper<ActionParameter> ACTION_PARAMETER_ROW_MAPPER = new RowMapper<ActionParameter>() {
        @Override
        protected ActionParameter mapRow(final Cursor cursor, final int rownum) {

            // link_action_id is read with getObjectLong, while the other ids use getLong.
            return new ActionParameter(SQLUtils.getLong(cursor, "action_parameter_id"),
                    SQLUtils.getLong(cursor, "action_id"),
                    SQLUtils.getString(cursor, "key"),
                    SQLUtils.getString(cursor, "value"),
                    SQLUtils.getObjectLong(cursor, "link_action_id"));

        }
    };

    private static final RowMapper<ActionParameterSummary> SUMMARY_ROW_MAPPER = new RowMapper<ActionParameterSummary>() {
        @Override
        protected ActionParameterSummary mapRow(final Cursor cursor, final int rownum) {

            return new ActionParameterSummary(SQLUtils.getLong(cursor, "action_parameter_id"),
                    SQLUtils.getLong(cursor, "action_id"),
                    SQLUtils.getString(cursor, "key"),
                    SQLUtils.getString(cursor, "value"),
                    SQLUtils.getObjectLong(cursor, "link_action_id"));

        }
    };

    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

    @Override
    public ActionParameter fetch(Long id) {

        // Checked first so save can treat a null id as new without running a query.
        if (null == id) {
            return null;
        }
        else {

            final String sql = "SELECT * FROM action_parameter WHERE action_parameter_id = ?";

            Cursor cursor = databaseService.query(sql,
                    new String[]{
                            id.toString()
                    });

            return ACTION_PARAMETER_ROW_MAPPER.uniqueResult(cursor);

        }

    }

    @Override
    public int delete(Set<Long> ids) {

        // A null or empty set returns 0 without touching the database. Otherwise the ids are
        // joined into the clause itself rather than bound: {3, 7} gives "action_parameter_id IN
        // (3, 7); ". The set's order does not matter.
        return (null == ids || ids.isEmpty()) ? 0 :
                databaseService.delete(
                "action_parameter",
                "action_parameter_id IN (" + TextUtils.join(", ", ids) + "); ",
                null);

    }

    @Override
    public int deleteByAction(Long actionId) {

        // No null check here, so a null actionId throws NullPointerException at toString().
        return databaseService.delete("action_parameter",
                "action_id = ?",
                new String[ ] {
                        actionId.toString()
                });

    }

    @Override
    public Long save(ActionParameter parameter) {

        Validate.notNull(parameter, "'parameter' is required.");

        // Same rule as ActionDaoImpl.save: a null id or an id with no row is inserted, and an
        // existing id is updated.
        ActionParameter existing = fetch(parameter.getId());

        if (existing == null) {
            return insert(parameter);
        } else {
            return update(parameter);
        }

    }

    private long insert(final ActionParameter parameter) {

        return databaseService.insert("action_parameter", buildValues(parameter));

    }

    private ContentValues buildValues(final ActionParameter parameter) {

        final ContentValues values = new ContentValues();
        values.put("action_parameter_id", parameter.getId());
        values.put("action_id", parameter.getActionId());
        values.put("key", parameter.getKey());
        values.put("value", parameter.getValue());
        values.put("link_action_id", parameter.getLinkActionId());
        return values;
    }

    private long update(final ActionParameter parameter) {

        final ContentValues values = buildValues(parameter);
        final String whereClause = "action_parameter_id = ?";

        int updated = databaseService.update(
                "action_parameter",
                values,
                whereClause,
                new String[]{
                        parameter.getId().toString()
                });

        // Exactly one row must change; any other count throws AssertException.
        if (updated != 1) {
            throw new AssertException("Could not update record id '" + parameter.getId() + "'.");
        }

        return parameter.getId();
    }

    @Override
    public int deleteAll() {

        // Its count is what ActionDaoImpl.deleteAll discards.
        return databaseService.delete("action_parameter", "", null);

    }

    @Override
    public List<ActionParameterSummary> fetchSummaryByAction(Long actionId) {

        Validate.notNull(actionId, "'actionId' is required.");

        // No ORDER BY here, unlike fetchByAction, so the order of the rows is left to the
        // database.
        final String sql = "SELECT * "
                + " FROM action_parameter ap "
                + " WHERE ap.action_id = ? ";

        final Cursor cursor = databaseService.query(sql, new String[] {
                actionId.toString() });

        return SUMMARY_ROW_MAPPER.list(cursor);
    }

    @Override
    public List<ActionParameter> fetchByAction(Long actionId) {

        Validate.notNull(actionId, "'actionId' is required.");

        final String sql = "SELECT * "
                + " FROM action_parameter ap "
                + " WHERE ap.action_id = ? "
                + " ORDER BY action_parameter_id ";

        final Cursor cursor = databaseService.query(sql, new String[] {
                actionId.toString() });

        return ACTION_PARAMETER_ROW_MAPPER.list(cursor);
    }

    @Override
    public ActionParameterSummary find(Long id) {

        // Validate.notNull throws NullPointerException for a null id; a missing row is left to
        // uniqueResult.
        Validate.notNull(id, "'id' is required.");

        final String sql = "SELECT * "
                + " FROM action_parameter ap "
                + " WHERE ap.action_parameter_id = ? ";

        final Cursor cursor = databaseService.query(sql,
                new String[]{id.toString()});

        return SUMMARY_ROW_MAPPER.uniqueResult(cursor);

    }
}
