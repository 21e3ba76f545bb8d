/*
 * Singleton enum that reads and writes the action table through DatabaseService, turning cursor
 * rows into Action or ActionSummary objects with the two RowMappers. save looks the id up first
 * and then inserts or updates. fetchWithParameters and fetchByForm attach each action's parameters
 * through ActionParameterDao. delete and deleteAll remove the parameter rows before the action
 * rows.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.Action;
import ca.raltenix.worksheets.dto.ActionSummary;
import ca.raltenix.worksheets.enums.ActionTypeEnum;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

public enum ActionDaoImpl implements ActionDao {

    INSTANCE;

    /**
     * ActionTypeEnum.valueOf throws IllegalArgumentException if a stored action_type matches no
     * constant, so every summary query fails on such a row.
     */
    private static final RowMapper<ActionSummary> SUMMARY_ROW_MAPPER = new RowMapper<ActionSummary>() {
        @Override
        protected ActionSummary mapRow(final Cursor cursor, final int rownum) {
            return new ActionSummary(SQLUtils.getLong(cursor,"action_id"), SQLUtils.getLong(cursor,"form_id"), SQLUtils.getString(cursor,"name"),
                    ActionTypeEnum.valueOf(SQLUtils.getString(cursor,"action_type")));
        }
    };

    /**
     * Keeps action_type as the raw stored string and loads no parameters; callers that need
     * parameters attach them afterwards.
     */
    private static final RowMapper<Action> ACTION_ROW_MAPPER = new RowMapper<Action>() {
        @Override
        protected Action mapRow(final Cursor cursor, final int rownum) {

            return new Action(
                    SQLUtils.getLong(cursor, "action_id"),
                    SQLUtils.getLong(cursor, "form_id"),
                    SQLUtils.getString(cursor,"name"),
                    SQLUtils.getString(cursor,"action_type"));

        }
    };

    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

    private ActionParameterDao actionParameterDao = ActionParameterDaoImpl.INSTANCE;

    @Override
    public Long save(final Action action) {

        Validate.notNull(action, "'range' is required.");

        // A null id makes fetch return null without querying, so the action is inserted. A
        // non-null id with no row is also inserted, with that id. Only an id that already exists
        // leads to update.
        Action existing = fetch(action.getId());

        if (existing == null) {
            return insert(action);
        } else {
            return update(action);
        }

    }

    private long insert(final Action action) {

        return databaseService.insert("action", buildValues(action));

    }

    private ContentValues buildValues(final Action action) {

        final ContentValues values = new ContentValues();
        values.put("action_id", action.getId());
        values.put("form_id", action.getFormId());
        values.put("name", action.getName());
        values.put("action_type", action.getActionType());
        return values;
    }

    private long update(final Action action) {

        // Built from the same values as insert, including action_id, so the row's key is rewritten
        // to the same id.
        final ContentValues values = buildValues(action);
        final String whereClause = "action_id = ?";

        int updated = databaseService.update(
                "action",
                values,
                whereClause,
                new String[]{
                        action.getId().toString()
                });

        // Exactly one row must change; zero or several throw AssertException instead of returning.
        if (updated != 1) {
            throw new AssertException("Could not update record id '" + action.getId() + "'.");
        }

        return action.getId();
    }

    @Override
    public List<ActionSummary> fetchAllSummaries() {

        // Sorted by name, so summary lists come out alphabetical as the database compares text.
        final String sql = "SELECT tc.action_id "
                + ",tc.form_id "
                + ",tc.name "
                + ",tc.action_type "
                + "FROM action tc "
                + "ORDER BY tc.name ";


        final Cursor cursor = databaseService.query(
                sql,
                null);

        return SUMMARY_ROW_MAPPER.list(cursor);
    }

    @Override
    public Action fetchWithParameters(Long id) {

        // Returns null for a null id or a missing row. Otherwise the parameters come back ordered
        // by parameter id, as fetchByAction sorts them.
        Action action = fetch(id);

        if (null != action) {
            action.setActionParameters(actionParameterDao.fetchByAction(action.getId()));
        }

        return action;

    }

    @Override
    public List<Action> findByName(String name) {

        // A null name gives null rather than an empty list; any other name is matched exactly.
        if (null == name) {
            return null;
        } else {

            String sql = "SELECT * FROM action WHERE name = ? ";
            Cursor cursor = databaseService.query(sql,
                    new String[]{name});

            return ACTION_ROW_MAPPER.list(cursor);
        }

    }

    private Action fetch(Long id) {

        // Checked before building the query because id.toString() would throw on null.
        if (null == id) {
            return null;
        } else {

            final String sql = "SELECT * FROM action WHERE action_id = ? ";

            final Cursor cursor = databaseService.query(
                    sql,
                    new String[] {
                            id.toString()
                    });

           return ACTION_ROW_MAPPER.uniqueResult(cursor);
        }
    }

    @Override
    public int delete(Long id) {

        // Parameters are deleted only when the action row exists. The action delete still runs
        // either way, and a null id passes fetch but throws NullPointerException at id.toString()
        // below.
        Action action = fetch(id);

        if (null != action) {
            actionParameterDao.deleteByAction(action.getId());
        }

        return databaseService.delete("action",
                "action_id = ?",
                new String[] {
                        id.toString()
                });

    }

    @Override
    public List<Action> fetchAll() {

        Cursor cursor = databaseService.query("SELECT * FROM action", null);
        return ACTION_ROW_MAPPER.list(cursor);

    }

    @Override
    public int deleteAll() {

        // Parameter rows go first; only the action table's delete count is returned, and the
        // parameter count is discarded.
        actionParameterDao.deleteAll();
        return databaseService.delete("action", "", null);

    }

    @Override
    public List<Action> fetchByForm(Long formId) {

        // Validate.notNull throws NullPointerException with this message for a null formId.
        Validate.notNull(formId, "'formId' is required.");

        final String sql = "SELECT * FROM action a WHERE a.form_id = ? ";

        Cursor cursor = databaseService.query(sql,
                new String[] {
                        formId.toString()
                });

        List<Action> items = ACTION_ROW_MAPPER.list(cursor);

        // Runs one parameter query per action, so a form with n actions costs n+1 queries.
        addParameters(items);

        return items;
    }

    private void addParameters(List<Action> actions) {

        for (Action action : actions
                ) {
            action.setActionParameters(actionParameterDao.fetchByAction(action.getId()));
        }
    }

    @Override
    public ActionSummary fetchSummary(Long actionId) {

        // Unlike fetchAllSummaries, this selects every column; the summary mapper reads only the
        // four it needs.
        Validate.notNull(actionId, "'actionId' is required.");

        final String sql = "SELECT * FROM action WHERE action_id = ? ";

        final Cursor cursor =  databaseService.query(sql,
                new String[]{
                        actionId.toString()
                });

        return SUMMARY_ROW_MAPPER.uniqueResult(cursor);

    }
}
