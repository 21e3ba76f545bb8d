package ca.raltenix.worksheets.dao;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.util.Constants;
import ca.raltenix.worksheets.util.TransactionCallback;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Custom Database Help to facilitate table creation and database maintenance
 * over newer versions of the application using file based database updates.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String LOG = "DatabaseHelper";
	private static final String SQL_UPGRADE_PATH = "sql_upgrade";

	// Database creation SQL statement
	private String createConfigSQL;
	private String createResultsSQL;

	private AssetManager assetManager = null;

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);

		createConfigSQL = fetchDatabaseCreate(context, R.raw.fsm_portal);
		createResultsSQL = fetchDatabaseCreate(context, R.raw.fsm_results_portal);

		assetManager = context.getAssets();
	}

	/**
	 * Constructor that loads the Base schema from the raw resource files.
	 */
	public DatabaseHelper(Context context) {
		// Raising this version number triggers onUpgrade, which expects a matching
		// sql_upgrade/<version>.sql asset for each step.
		this(context, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);
	}

	/**
	 * This creates the base version of the database, and then runs all of the
	 * upgrade scripts to bring the application to its latest version.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		loadBase(db);
		// Every upgrade script is applied after the base schema, in the order assetManager.list
		// returns them. A failing read stops the remaining files and is only logged.
		loadAllUpgrades(db);
	}

	private void loadBase(SQLiteDatabase db) {
		loadSQL(db, createConfigSQL);
		loadSQL(db, createResultsSQL);
	}

	/**
	 * Loads all of the files from the database upgrade folder, and sequentially
	 * runs them to bring the newly created base database to the latest version.
	 */
	private void loadAllUpgrades(SQLiteDatabase db) {
		Log.v(LOG, "Loading all database upgrades to catch up ");

		String[] files = null;
		InputStream is = null;
		try {
			files = assetManager.list(SQL_UPGRADE_PATH);
			if (files != null) {
				for (String file : files) {
					if (file.endsWith(".sql")) {
						Log.i(LOG, "Loading upgrade file: " + file);

						is = assetManager.open(SQL_UPGRADE_PATH + "/" + file);
						String sql = IOUtils.toString(is);
						IOUtils.closeQuietly(is);
						loadSQL(db, sql);
					}
				}
			}
		} catch (IOException e) {
			Log.e(LOG, "Error loading update script.", e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases older than 29 are not upgraded step by step. Instead onCreate runs again on
		// top of the existing database.
		if (oldVersion < 29) {
			// Reload DB
			Log.w(LOG, "Database version too old ["+ oldVersion + "]. Need to reload from base.");
			onCreate(db);
		} else {
			Log.v(LOG, "Performing database upgrade from version " + oldVersion + " to " + newVersion);
			// Each version from oldVersion+1 to newVersion inclusive is applied. For example,
			// going from 35 to 37 runs 36.sql and then 37.sql.
			int currentVersion = oldVersion + 1;

			while (currentVersion <= newVersion) {
				performUpgrade(db, currentVersion);
				currentVersion++;
			}
		}
	}

	private void performUpgrade(SQLiteDatabase db, int currentVersion) {
		Log.v(LOG, "Performing Database Upgrade for version " + currentVersion);
		InputStream is = null;
		String contents = "";

		try {
			is = assetManager
					.open(SQL_UPGRADE_PATH + "/" + currentVersion + ".sql");
			contents = IOUtils.toString(is);
			loadSQL(db, contents);
		} catch (IOException e) {
			Log.e(LOG, "Error loading update script: " + currentVersion, e);
		} finally {
			IOUtils.closeQuietly(is);
		}
		Log.v(LOG, "Version [" + currentVersion + "] contents = " + contents);
	}

	private void loadSQL(SQLiteDatabase db, String sql) {
		// The script is split on every ';', so a semicolon inside a string literal or a trigger
		// body would break that statement. Blank fragments are skipped.
		for (String statement : sql.split(";")) {
			if (!StringUtils.isBlank(statement)) {
				db.execSQL(statement);
			}
		}
	}

	/**
	 * Runs the callback in one transaction on the writable database. The work is committed only if
	 * the callback returns normally, and checked exceptions are rethrown wrapped in
	 * UndeclaredThrowableException.
	 */
	public <T> T execute(TransactionCallback<T> action) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		T result;
		try {
			result = action.doInTransaction();
			db.setTransactionSuccessful();
		} catch (RuntimeException ex) {
			Log.e(LOG, "Error in database transaction.", ex);
			throw ex;
		} catch (Error err) {
			Log.e(LOG, "Error in database transaction.", err);
			throw err;
		} catch (Exception ex) {
			Log.e(LOG, "Error in database transaction.", ex);
			throw new UndeclaredThrowableException(ex,
					"TransactionCallback threw undeclared checked exception");
		} finally {
			db.endTransaction();
		}
		return result;

	}

	/**
	 * Returns an empty string when the resource cannot be read, which loadSQL then treats as no
	 * statements.
	 */
	private String fetchDatabaseCreate(Context context, int resourceId) {

		String sql = "";

		// load the SQL from the raw resources of the project
		InputStream is = context.getResources().openRawResource(resourceId);
		try {
			sql = IOUtils.toString(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(is);
		}
		return sql;
	}

}
