/*
 * Holds the app's single DatabaseHelper and routes raw queries, inserts, updates, deletes and
 * transactions to it. openDatabase must run before any other method, since each of them uses
 * databaseHelper, which stays null until then.
 */
package ca.raltenix.worksheets.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ca.raltenix.worksheets.dao.DatabaseHelper;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.util.TransactionCallback;

public enum DatabaseServiceImpl implements DatabaseService {
    INSTANCE;

    private DatabaseHelper databaseHelper;

    @Override
    public void openDatabase(Context context) {
        // The helper is made once and wraps the application context, so this long-lived singleton
        // never holds on to an activity. Later calls with another context reuse it.
        if (this.databaseHelper == null) {
            this.databaseHelper = new DatabaseHelper(context.getApplicationContext());
        }
        // Opens the database now instead of on first use; the returned handle is not kept.
        this.databaseHelper.getWritableDatabase();
    }

    @Override
    public void closeDatabase() {
        // Closes the helper but keeps the reference, so a later openDatabase reopens through the
        // same helper.
        this.databaseHelper.close();
    }

    @Override
    public <T> T doInTransaction(TransactionCallback<T> callback) {
        return this.databaseHelper.execute(callback);
    }

    @Override
    public Cursor query(String statement, String[] binds) {
        // binds fill the ? placeholders in statement in order. The caller owns the returned Cursor
        // and must close it.
        return this.databaseHelper.getReadableDatabase().rawQuery(statement, binds);
    }

    @Override
    public Long insert(String entityName, ContentValues values) {
        return this.databaseHelper.getReadableDatabase().insert(entityName, null, values);
    }

    @Override
    public int update(String entityName, ContentValues values, String where, String[] whereArgs) {
        return this.databaseHelper.getReadableDatabase().update(entityName, values, where, whereArgs);
    }

    @Override
    public int delete(String entityName, String where, String[] whereArgs) {
        return this.databaseHelper.getReadableDatabase().delete(entityName, where, whereArgs);
    }

}
