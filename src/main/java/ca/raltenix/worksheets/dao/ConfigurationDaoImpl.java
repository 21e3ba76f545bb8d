/*
 * Keeps one XML configuration string in configuration_xml. Save clears the table, then inserts the
 * new text, and fetch reads the xml column back as a single result.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import org.apache.commons.lang3.Validate;

public enum ConfigurationDaoImpl implements ConfigurationDao {

	INSTANCE;

	private static final RowMapper<String> CONFIGURATION_ROW_MAPPER = new RowMapper<String>() {

		@Override
		protected String mapRow(Cursor c, int rownum) {
			return SQLUtils.getString(c, "xml");
		}

	};

	private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

	@Override
	public String fetch() {
		// Reads the whole table as one result, which relies on save leaving at most one row.
		return CONFIGURATION_ROW_MAPPER.uniqueResult(databaseService.query(
				"SELECT * FROM configuration_xml ", null));
	}

	@Override
	public Long save(String xml) {
		// A null xml is rejected before the existing row is deleted.
		Validate.notNull(xml, "'xml' is required.");
		// Deleting first keeps only the newest document in the table.
		databaseService.delete("configuration_xml", "", null);
		return databaseService.insert("configuration_xml", buildUpdateValues(xml));
	}

	private ContentValues buildUpdateValues(String xml) {
		ContentValues values = new ContentValues();
		values.put("xml", xml);
		return values;
	}
}
