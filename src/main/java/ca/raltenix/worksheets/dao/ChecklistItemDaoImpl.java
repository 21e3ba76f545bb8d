/*
 * Reads and writes checklist_item rows through the shared DatabaseService, turning each cursor row
 * into a ChecklistItem with ITEM_ROW_MAPPER. Saving looks the row up by id, then by alias within
 * the form, and picks insert or update from that. Update matches on alias and form first and falls
 * back to id and form. Deleting an item first removes its parameter and temperature rows through
 * the two other DAO singletons, then the item row. Loading by form, or with parameters, attaches
 * each item's parameter list from ChecklistItemParameterDao.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import ca.raltenix.worksheets.domain.ChecklistItem;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

public enum ChecklistItemDaoImpl implements ChecklistItemDao {

	INSTANCE;
	private static final String LOG = "ChecklistItemDaoImpl";
	
	/**
	 * Columns are read by name, so every SELECT feeding this mapper must return checklist_item's
	 * own column names.
	 */
	private static final RowMapper<ChecklistItem> ITEM_ROW_MAPPER = new RowMapper<ChecklistItem>(){
		@Override
		protected ChecklistItem mapRow(Cursor cursor, int rownum) {
			return new ChecklistItem(
					SQLUtils.getLong(cursor, "checklist_item_id"),
					SQLUtils.getLong(cursor, "form_id"), 
					SQLUtils.getString(cursor, "name"),
					SQLUtils.getString(cursor, "alias"),
					SQLUtils.getString(cursor, "checklist_item_type"),
					SQLUtils.getLong(cursor, "_order"));
		}
	};
	
	private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;
	private ChecklistItemParameterDao checklistItemParameterDao = ChecklistItemParameterDaoImpl.INSTANCE;
	private TemperatureItemDao temperatureItemDao = TemperatureItemDaoImpl.INSTANCE;

	@Override
	public ChecklistItem fetch(Long id) {
		// A null id returns null without querying, so save sends items with no id on to the alias
		// lookup.
		return id == null ? null : ITEM_ROW_MAPPER.uniqueResult(databaseService.query("SELECT * FROM checklist_item WHERE checklist_item_id = ?", new String[]{id.toString()}));
	}

	@Override
	public List<ChecklistItem> fetchAll() {
		return ITEM_ROW_MAPPER.list(databaseService.query("SELECT * FROM checklist_item", null));
	}

	@Override
	public ChecklistItem fetchWithParameters(Long id){
		ChecklistItem checklistItem = fetch(id);
		if (checklistItem != null) {
			// Parameters are attached only when the item exists; a missing item returns null with
			// no second query.
			checklistItem.setParameters(checklistItemParameterDao.fetchByChecklistItem(id));
		}
		return checklistItem;
	}
	
	@Override
	public Long save(ChecklistItem checklistItem) {
		ChecklistItem existing = fetch(checklistItem.getId());

        if(existing == null){
            existing = findByAliasAndForm(checklistItem.getAlias(), checklistItem.getFormId());
            // The stored id is copied only when the caller supplied none. If the caller's id 7
            // matches no row but alias "A" in form 3 matches row 5, id 7 is kept and update
            // rewrites that row's checklist_item_id to 7.
            if (existing != null && checklistItem.getId() == null) {
                checklistItem.setId(existing.getId());
            }
        }
		return existing == null ? insert(checklistItem) : update(checklistItem);
	}
	
	private long insert(ChecklistItem checklistItem) {
		ContentValues values = buildUpdateValues(checklistItem);
		return databaseService.insert("checklist_item", values);
	}

	private ContentValues buildUpdateValues(ChecklistItem checklistItem) {
		ContentValues values = new ContentValues();
		// The id column is part of the values, so an update can change the matched row's id to the
		// item's id.
		values.put("checklist_item_id", checklistItem.getId());
		values.put("form_id", checklistItem.getFormId());
		values.put("alias", checklistItem.getAlias());
		values.put("name", checklistItem.getName());
		values.put("checklist_item_type", checklistItem.getChecklistItemType());
		values.put("_order", checklistItem.getOrder());
		return values;
	}

	private long update(ChecklistItem checklistItem) {
		Validate.notNull(checklistItem, "'checklistItem' is required");
		Validate.notNull(checklistItem.getId(), "'checklistItem.id' is required");
		ContentValues values = buildUpdateValues(checklistItem);
		
		// Alias and form id must be non-null here, since toString is called on both.
		int count = databaseService.update("checklist_item", values, "alias = ? AND form_id = ? ", new String[]{checklistItem.getAlias().toString(), checklistItem.getFormId().toString()});
		
		// Any count other than one, zero or several, triggers the retry keyed on id and form.
		if (count != 1) {
			Log.w(LOG, "Couldn't find checklist item by alias ["+ checklistItem.getAlias()+"], try using id [" + checklistItem.getId() + "] instead.");
			count = databaseService.update("checklist_item", values, "checklist_item_id = ? AND form_id = ? ", new String[]{checklistItem.getId().toString(), checklistItem.getFormId().toString()});
			if (count != 1) {
				throw new AssertException("Could not update record alias '" + checklistItem.getAlias() + "'.");
			}
		}
		// Returns the item's id, not the number of rows changed.
		return checklistItem.getId();
	}

	@Override
	public ChecklistItem findByAliasAndForm(String alias, Long formId) {
		// A null formId throws at toString before any query runs.
		return ITEM_ROW_MAPPER.uniqueResult(databaseService.query("SELECT * FROM checklist_item WHERE alias = ? and form_id = ?",
				new String[] { alias, formId.toString() }));
	}	
	
	@Override
	public List<ChecklistItem> findByName(String name) {
		return ITEM_ROW_MAPPER.list(databaseService.query("SELECT * FROM checklist_item WHERE name = ?", new String[]{name}));
	}
	
	@Override
	public int delete(Long id) {	
		
		// The item is read first so that its child rows can be removed. A null id passes fetch but
		// then throws at toString below.
		ChecklistItem item = fetch(id);
		
		if (item != null) {
			checklistItemParameterDao.deleteByChecklistItem(item.getId());
			temperatureItemDao.deleteByChecklistItem(item.getId());
		}
		
		return databaseService.delete("checklist_item", "checklist_item_id = ?", new String[]{id.toString()});

	}	
	
	@Override
	public int deleteAll() {
		// Unlike delete, this clears no parameter or temperature rows.
		return databaseService.delete("checklist_item", "", null);
	}	

	@Override
	public List<ChecklistItem> fetchByForm(Long formId) {
		Validate.notNull(formId, "'formId' is required.");

		// No ORDER BY, so items come back in whatever order the database returns.
		List<ChecklistItem> items = ITEM_ROW_MAPPER.list(databaseService.query(
				"SELECT * FROM checklist_item ci WHERE ci.form_id = ? ",new String[]{formId.toString()}));

		addParameters(items);

		return items;
	}

	private void addParameters(List<ChecklistItem> items) {
		for (ChecklistItem item : items) {
			// Runs one parameter query per item, so a form with 20 items issues 21 queries in
			// total.
			item.setParameters(checklistItemParameterDao.fetchByChecklistItem(item.getId()));
		}
	}

}
