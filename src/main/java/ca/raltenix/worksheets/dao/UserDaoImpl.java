/*
 * Reads and writes rows of the user table through the shared DatabaseService. Rows map either to
 * full User objects, which carry the password column, or to UserSummary objects, which leave it
 * out. Save inserts when the user has no id and otherwise updates that row, requiring exactly one
 * changed row. Username lookups compare case-insensitively through SQLite's COLLATE NOCASE, while
 * id lookups and deletes match user_id exactly.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.User;
import ca.raltenix.worksheets.dto.UserSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

public enum UserDaoImpl implements UserDao {

    INSTANCE;

    /**
     * Reads every user column except password, so summaries built from a SELECT * query never
     * carry it.
     */
    private static final RowMapper<UserSummary> USER_SUMMARY_ROW_MAPPER = new RowMapper<UserSummary>() {
        @Override
        protected UserSummary mapRow(Cursor cursor, int rownum) {
            return new UserSummary(
                    SQLUtils.getLong(cursor, "user_id"),
                    SQLUtils.getString(cursor, "username"),
                    SQLUtils.getString(cursor, "first_name"),
                    SQLUtils.getString(cursor, "last_name"),
                    SQLUtils.getString(cursor, "measurement_system"),
                    SQLUtils.getBoolean(cursor, "enabled"));
        }
    };

    private static final RowMapper<User> USER_ROW_MAPPER = new RowMapper<User>() {
        @Override
        protected User mapRow(Cursor cursor, int rownum) {
            return new User(
                    SQLUtils.getLong(cursor, "user_id"),
                    SQLUtils.getString(cursor, "username"),
                    SQLUtils.getString(cursor, "first_name"),
                    SQLUtils.getString(cursor, "last_name"),
                    SQLUtils.getString(cursor, "password"),
                    SQLUtils.getString(cursor, "measurement_system"),
                    SQLUtils.getBoolean(cursor, "enabled"));
        }
    };

    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

    @Override
    public User fetch(Long userId) {
        // A null id returns null without running a query.
        return userId == null ? null :
                USER_ROW_MAPPER.uniqueResult(
                        databaseService.query("SELECT * FROM user WHERE "
                                        + "user_id = ?",
                                new String[]{userId.toString()}));
    }

    @Override
    public Long save(User user) {
        Validate.notNull(user, "'user' is required.");

        // Only a null id inserts; a non-null id that matches no row makes update throw
        // AssertException rather than insert.
        return (user.getId() == null) ? insert(user) : update(user);
    }

    private long insert(User user) {
        return databaseService.insert("user", buildUpdateValues(user));
    }

    /**
     * user_id is not put, so an insert takes its key from the database and an update never changes
     * it. The same values serve both insert and update, password included, so an update writes
     * whatever password the User object holds.
     */
    private ContentValues buildUpdateValues(User user) {
        ContentValues values = new ContentValues();
        values.put("username", user.getUsername());
        values.put("first_name", user.getFirstName());
        values.put("last_name", user.getLastName());
        values.put("password", user.getPassword());
        values.put("measurement_system", user.getMeasurementSystem());
        values.put("enabled", user.isEnabled());

        return values;
    }

    private long update(User user) {
        Long id = user.getId();
        int updateCount =
                databaseService.update("user",
                        buildUpdateValues(user),
                        "user_id = ?",
                        new String[]{user.getId().toString()});
        // Any count other than one, zero included, raises AssertException with the id.
        if (updateCount != 1) {
            throw new AssertException("Could not update record id '" + id + "'.");
        }

        return id;
    }

    @Override
    public User findByUsername(String username) {
        // COLLATE NOCASE makes the comparison ignore case for ASCII letters, so Admin and admin
        // find the same row; the cursor then goes to uniqueResult.
        return USER_ROW_MAPPER.uniqueResult(
                databaseService.query("SELECT * FROM user WHERE "
                                + "username = ? "
                                + " COLLATE NOCASE ",
                        new String[]{username}));
    }

    @Override
    public UserSummary fetchSummaryByUsername(String username) {
        // This is the same case-insensitive query as findByUsername, mapped without the password.
        return USER_SUMMARY_ROW_MAPPER.uniqueResult(
                databaseService.query("SELECT * FROM user WHERE "
                                + "username = ? "
                                + " COLLATE NOCASE ",
                        new String[]{username}));
    }

    @Override
    public int delete(Long userId) {
        // There is no null check; the id must be non-null because toString is called on it
        // directly.
        return databaseService.delete("user",
                "user_id = ?", new String[]{userId.toString()});
    }

    @Override
    public List<UserSummary> fetchAllSummaries() {
        // There is no ORDER BY, so summaries come in whatever order the database returns them.
        return USER_SUMMARY_ROW_MAPPER.list(
                databaseService.query("SELECT * FROM user ", null)
        );
    }


}
