/*
 * Contract for a database wrapper that is opened against an Android Context and closed, runs raw
 * queries with bind arguments, inserts, updates and deletes rows by table name, and wraps work in
 * a transaction through a callback whose result doInTransaction returns.
 */
package ca.raltenix.worksheets.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ca.raltenix.worksheets.util.TransactionCallback;

public interface DatabaseService {

    /**
     * Takes the Android Context that the database is opened with.
     */
    public void openDatabase(Context context);

    public void closeDatabase();

    /**
     * Runs a raw SQL query with the given bind arguments.
     */
    public Cursor query(final String statement, final String[] binds);

    /**
     * Returns a boxed Long rather than a primitive, so a caller must allow for null.
     */
    public Long insert(final String tableName, final ContentValues contentValues);

    public int update(final String tableName, final ContentValues contentValues, final String whereClause, final String[] whereArgs);

    public int delete(final String tableName, final String whereClause, final String[] whereArgs);

    <T> T doInTransaction(TransactionCallback<T> callback);

}
