package ca.raltenix.worksheets.util;

import android.database.Cursor;

import java.math.BigDecimal;

/**
 * Reads one column of the cursor's current row by column name. The primitive readers give 0 or
 * false for NULL; the object readers give null.
 */
public class SQLUtils {

	private SQLUtils() {
		// No instances
	}

	public static long getLong(Cursor cursor, String column) {
		// An unknown column name throws IllegalArgumentException in every reader here.
		return cursor.getLong(cursor.getColumnIndexOrThrow(column));
	}

	public static Long getObjectLong(Cursor cursor, String column) {
		int index = cursor.getColumnIndexOrThrow(column);
		return cursor.isNull(index) ? null : Long.valueOf(cursor.getLong(index));
	}

	public static int getInt(Cursor cursor, String column) {
		return cursor.getInt(cursor.getColumnIndexOrThrow(column));
	}

	public static Integer getObjectInteger(Cursor cursor, String column) {
		int index = cursor.getColumnIndexOrThrow(column);
		return cursor.isNull(index) ? null : Integer.valueOf(cursor.getInt(index));
	}

	public static String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	/**
	 * Booleans are stored as INTEGER 0 or 1; any value other than 0 is true.
	 */
	public static boolean getBoolean(Cursor cursor, String column) {
		// NULL reads as 0 here and so gives false.
		return cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0;
	}

	/**
	 * Reads a REAL through its decimal string, so 2.1 gives 2.1 and not the binary expansion.
	 */
	public static BigDecimal getBigDecimal(Cursor cursor, String column) {
		int index = cursor.getColumnIndexOrThrow(column);
		// The scale follows the shortest decimal form of the double, so 2.0 reads with scale 1:
		// compareTo finds it equal to 2, but equals does not.
		return cursor.isNull(index) ? null : BigDecimal.valueOf(cursor.getDouble(index));
	}
}
