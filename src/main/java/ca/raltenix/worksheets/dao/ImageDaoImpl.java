/*
 * Keeps image records tied to procedure log entries, each with an uploaded flag that splits them
 * into images still to send and images already sent. Unlike the other DAOs here, save picks insert
 * or update from whether the id is null, not from a lookup. When no single row matches, update
 * only logs a warning and still returns the id. The batch delete builds an IN list directly from
 * the id set.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import ca.raltenix.worksheets.domain.Image;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public enum ImageDaoImpl implements ImageDao {

    INSTANCE;

    private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;
    /**
     * uploaded is read with getBoolean and written as a Boolean. The queries compare it with 0 and
     * 1, which is how Android stores a Boolean value as an integer.
     */
    private static final RowMapper<Image> IMAGE_ROW_MAPPER = new RowMapper<Image>() {
        @Override
        protected Image mapRow(Cursor cursor, int rownum) {
            return new Image(
                SQLUtils.getLong(cursor, "image_id"),
                SQLUtils.getString(cursor, "image_name"),
                SQLUtils.getString(cursor, "procedure_log_instance_id"),
                SQLUtils.getString(cursor, "procedure_log_entry_instance_id"),
                SQLUtils.getBoolean(cursor, "uploaded"));
        }

    };

    @Override
    public List<Image> fetchAll() {
        String sql = "SELECT * FROM image";
        Cursor cursor = databaseService.query(sql, null);
        return IMAGE_ROW_MAPPER.list(cursor);
    }

    @Override
    public Image fetch(Long id) {
        if (id == null) {
            return null;
        }
        String sql = "SELECT * FROM image"
            + " WHERE image_id = ?";
        Cursor cursor = databaseService.query(sql, new String[] {
            id.toString()
        });
        return IMAGE_ROW_MAPPER.uniqueResult(cursor);
    }

    @Override
    public Image fetchByProcedureLogEntry(String procedure_log_entry_instance_id) {
        // A null entry id returns null. uniqueResult treats each procedure log entry as having at
        // most one image.
        if (procedure_log_entry_instance_id == null) {
            return null;
        }
        String sql = "SELECT * FROM image"
            + " WHERE procedure_log_entry_instance_id = ?";
        Cursor cursor = databaseService.query(sql, new String[] {
            procedure_log_entry_instance_id
        });
        return IMAGE_ROW_MAPPER.uniqueResult(cursor);
    }

    @Override
    public List<Image> fetchImagesToUpload() {
        // uploaded = 0 selects images that have not yet been uploaded. fetchUploadedImages uses =
        // 1 for the opposite set.
        String sql = "SELECT * FROM image"
            + " where uploaded"
            + " = 0 ";
        Cursor cursor = databaseService.query(sql, null);
        return IMAGE_ROW_MAPPER.list(cursor);
    }

    @Override
    public List<Image> fetchUploadedImages() {
        String sql = "SELECT * FROM image" + " where uploaded"
            + " = 1 ";
        Cursor cursor = databaseService.query(sql, null);
        return IMAGE_ROW_MAPPER.list(cursor);
    }

    @Override
    public Long save(Image image) {
        Validate.notNull(image, "'image' is required.");
        // Any non-null id goes to update, even when no row has that id. In that case nothing is
        // inserted, and update logs a warning.
        if (image.getId() == null) {
            return insert(image);
        } else {
            return update(image);
        }
    }

    private long insert(Image image) {
        ContentValues values = buildUpdateValues(image);
        // The value returned by the service's insert is passed back to save as the new image's id.
        return databaseService.insert("image", values);
    }

    private ContentValues buildUpdateValues(Image image) {
        ContentValues values = new ContentValues();
        values.put("image_id", image.getId());
        values.put("image_name", image.getImageName());
        values.put("procedure_log_instance_id", image.getProcedureLogInstanceId());
        values.put("procedure_log_entry_instance_id", image.getProcedureLogEntryInstanceId());
        values.put("uploaded", image.isUploaded());
        return values;
    }

    private long update(Image image) {
        ContentValues values = buildUpdateValues(image);
        String[] whereArgs = {
            image.getId().toString()
        };
        int count = databaseService.update("image", values, "image_id = ?",
            whereArgs);
        // A count other than one is logged, not thrown. For example, saving an image with id 42
        // that is not in the table gives count 0, logs a warning, and still returns 42.
        if (count != 1) {
            Log.w("ImageDAOImpl", "Trying to update image record that doesn't exist.  Id = " + image.getId());
        }
        return image.getId();
    }

    @Override
    public int delete(Long id) {
        // id must not be null, because toString is called on it.
        return databaseService.delete("image", "image_id = ?", new String[] {
            id.toString()
        });
    }

    @Override
    public int delete(Set<Long> image_ids) {
        // A null or empty set returns 0 without issuing any delete.
        if (image_ids == null || image_ids.isEmpty()) {
            return 0;
        } else {
            // The ids are joined into the SQL text instead of being bound. For example, {3, 7}
            // gives "image_id IN (3, 7); " with no arguments.
            return databaseService.delete("image", "image_id IN ("
                + TextUtils.join(", ", image_ids) + "); ", null);
        }
    }
}
