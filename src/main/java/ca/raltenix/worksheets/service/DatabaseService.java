package ca.raltenix.worksheets.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ca.raltenix.worksheets.util.TransactionCallback;

/**
 * Thin wrapper over the app database; a database must be open before any query or write.
 */
public interface DatabaseService {

    public void openDatabase(Context context);

    public void closeDatabase();

    /**
     * Returns every row of the table, limited to the named columns.
     */
    public Cursor query(final String tableName, final String[] columnNames);

    public Long insert(final String tableName, final ContentValues contentValues);

    public int update(final String tableName, final ContentValues contentValues, final String whereClause, final String[] whereArgs);

    /**
     * Returns the number of rows removed.
     */
    public int delete(final String tableName, final String whereClause, final String[] whereArgs);

    <T> T doInTransaction(TransactionCallback<T> callback);

}
