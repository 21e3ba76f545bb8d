/*
 * Turns the rows of a database cursor into objects through the subclass's mapRow, either every row
 * or only the first, and closes the cursor in both cases.
 */
package ca.raltenix.worksheets.util;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public abstract class RowMapper<T> {

    public List<T> list(Cursor cursor) {
        List<T> retValue = new ArrayList<T>();
        // The finally closes the cursor even when mapRow throws, so the caller must not use the
        // cursor afterwards.
        try {
            cursor.moveToFirst();
            int rownum = 0;
            while (!cursor.isAfterLast()) {
                retValue.add(mapRow(cursor, rownum));
                cursor.moveToNext();
                rownum++;
            }
        } finally {
            cursor.close();
        }
        return retValue;
    }
    
    public T uniqueResult(Cursor cursor) {
        T retValue = null;
        try {
            cursor.moveToFirst();
            // An empty cursor gives null, and rows after the first are ignored.
            if (cursor.isAfterLast() || cursor.getCount() == 0) {
                retValue = null;
            } else {
                retValue = mapRow(cursor, 0);
            }
        } finally {
            cursor.close();
        }
        return retValue;
    }

    protected abstract T mapRow(Cursor results, int rowNum);
    
}
