/*
 * Stores and reads user-to-premise links in the user_premise table through the shared
 * DatabaseServiceImpl singleton. Each row links one username to one premise id. Rows come back in
 * two forms: full UserPremise entities and UserPremiseSummary views. Each form is built by its own
 * RowMapper, and both read the same three columns. Lookups that go by id return null for a null
 * id. The save method picks insert or update by first fetching the id, so a save always costs one
 * query before the write.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.UserPremise;
import ca.raltenix.worksheets.dto.UserPremiseSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

public enum UserPremiseDaoImpl implements UserPremiseDao {
    /**
     * The single shared instance, which is the only way the DAO is reached since an enum cannot be
     * constructed elsewhere.
     */
    INSTANCE;  

    /**
     * Builds a summary from the user_premise_id, username and premise_id columns of the cursor's
     * current row, so any query fed to it must select those columns.
     */
    private static final RowMapper<UserPremiseSummary> USER_PREMISE_SUMMARY_ROW_MAPPER = new RowMapper<UserPremiseSummary>() {
        @Override
        protected UserPremiseSummary mapRow(Cursor cursor, int rownum) {
            return new UserPremiseSummary(SQLUtils.getLong(cursor, "user_premise_id"), SQLUtils.getString(cursor, "username"), SQLUtils.getLong(cursor, "premise_id"));
        }
    };
    
    /**
     * Reads the same three columns as the summary mapper but builds the domain entity that save
     * and fetchAll deal in.
     */
    private static final RowMapper<UserPremise> USER_PREMISE_ROW_MAPPER = new RowMapper<UserPremise>() {
        @Override
        protected UserPremise mapRow(Cursor cursor, int rownum) {
            return new UserPremise(SQLUtils.getLong(cursor, "user_premise_id"), SQLUtils.getString(cursor, "username"), SQLUtils.getLong(cursor, "premise_id"));
        }
    };

    /**
     * Bound to the global database service when the enum constant is created, so every call in
     * this DAO goes through that one service.
     */
    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

    @Override
    public UserPremise fetch(Long id) {
        // A null id cannot match a row, so this returns early without running a query.
        if (id == null) {
            return null;
        }
        Cursor cursor = databaseService.query("SELECT * FROM user_premise WHERE user_premise_id = ?", new String[] {id.toString()});
        return USER_PREMISE_ROW_MAPPER.uniqueResult(cursor);
    }
    
    @Override
    public UserPremiseSummary findSummary(Long id) {
        // Same query as fetch, but the row is mapped to the summary type instead of the entity.
        if (id == null) {
            return null;
        }
        Cursor cursor = databaseService.query("SELECT * FROM user_premise WHERE user_premise_id = ?", new String[] {id.toString()});
        return USER_PREMISE_SUMMARY_ROW_MAPPER.uniqueResult(cursor);
    }

    /**
     * Updates the record if one exists with the given id, otherwise inserts it. Returns the record id.
     */
    @Override
    public Long save(final UserPremise userPremise) {
        // Rejects a null argument before the lookup, because fetch would otherwise be asked for
        // the id of a null object.
        Validate.notNull(userPremise, "'user_premise' is required.");
        // A null id makes fetch return null, so an entity without an id always goes to insert. An
        // entity with an id that has no row, such as 7, also goes to insert, and the insert
        // carries 7 as its id.
        UserPremise foundRecord = fetch(userPremise.getId());
        return foundRecord == null ? insert(userPremise) : update(userPremise);
    }

    private long insert(UserPremise userPremise) {
        return databaseService.insert("user_premise", buildUpdateValues(userPremise));
    }

    private ContentValues buildUpdateValues(UserPremise userPremise) {
        ContentValues values = new ContentValues();
        // The id column is written on both insert and update, and it is written as null when the
        // entity has no id.
        values.put("user_premise_id", userPremise.getId());
        values.put("username", userPremise.getUsername());
        values.put("premise_id", userPremise.getPremiseId());
        return values;
    }

    private long update(UserPremise userPremise) {
        // Matches on the entity's own id. This path is reached only after fetch found that id, so
        // getId() is not null here.
        int updatedRows = databaseService.update("user_premise", buildUpdateValues(userPremise), "user_premise_id = ?", new String[] {userPremise.getId().toString()});
        // Anything other than exactly one changed row is treated as a failure. A row removed
        // between the fetch and this update would give 0 and throw.
        if (updatedRows != 1) {
            throw new AssertException("Could not update record id '" + userPremise.getId() + "'.");
        }
        return userPremise.getId();
    }
    
    @Override
    public List<UserPremiseSummary> fetchAllSummaries() {
        Cursor cursor = databaseService.query("SELECT * FROM user_premise ", null);
        return USER_PREMISE_SUMMARY_ROW_MAPPER.list(cursor);
    }

    @Override
    public int delete(Long id) {
        // The id is turned into a string with toString, so a null id throws a NullPointerException
        // here rather than deleting nothing.
        return databaseService.delete("user_premise", "user_premise_id = ?", new String[] {id.toString()});
    }

    @Override
    public int deleteAll() {
        return databaseService.delete("user_premise", "", null);
    }

    @Override
    public List<UserPremise> fetchAll() {
        return USER_PREMISE_ROW_MAPPER.list(databaseService.query("SELECT * FROM user_premise", null));
    }

    @Override
    public List<UserPremiseSummary> fetchSummariesByUser(String username) {
        // COLLATE NOCASE makes SQLite compare the username without regard to case, so "Alice" also
        // matches rows stored as "alice".
        Cursor cursor = databaseService.query("SELECT * FROM user_premise WHERE username = ?  COLLATE NOCASE ", new String[] {username});
        return USER_PREMISE_SUMMARY_ROW_MAPPER.list(cursor);
    }

    @Override
    public List<UserPremiseSummary> fetchSummariesByPremise(Long premiseId) {
        // A null premiseId throws on toString, unlike fetch and findSummary, which guard against
        // null.
        Cursor cursor = databaseService.query("SELECT * FROM user_premise WHERE premise_id = ?", new String[] {premiseId.toString()});
        return USER_PREMISE_SUMMARY_ROW_MAPPER.list(cursor);
    }

    @Override
    public int deleteByUser(String username) {
        // Uses the same case-insensitive match as fetchSummariesByUser, so the rows deleted are
        // the ones that lookup would return. Returns the count from the database service.
        return databaseService.delete("user_premise", "username = ?  COLLATE NOCASE ", new String[] {username});
    }

}
