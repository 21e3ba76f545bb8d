/*
 * Stores checklist item states in checklist_item_state, each tied to a procedure log entry. Save
 * picks insert or update from whether the state has an id, without first reading the table. The
 * lookup by checklist item joins through procedure_log_entry, which holds the checklist item id,
 * and then procedure_log.
 */
package ca.raltenix.worksheets.dao;

import android.content.ContentValues;
import android.database.Cursor;

import ca.raltenix.worksheets.domain.ChecklistItemState;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.util.RowMapper;
import ca.raltenix.worksheets.util.SQLUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

public enum ChecklistItemStateDaoImpl implements ChecklistItemStateDao {

	INSTANCE;

	/**
	 * The state mapper fills only id, log entry id and value. No checklist item id is read here.
	 */
	private static final RowMapper<ChecklistItemState> STATE_ROW_MAPPER = new RowMapper<ChecklistItemState>() {

		@Override
		protected ChecklistItemState mapRow(Cursor c, int rownum) {
			return new ChecklistItemState(
					SQLUtils.getLong(c, "checklist_item_state_id"),
					SQLUtils.getLong(c, "procedure_log_entry_id"),
					SQLUtils.getString(c, "checklist_item_state_value"));
		}

	};

	private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

	@Override
	public Long save(ChecklistItemState checklistItemState) {
		Validate.notNull(checklistItemState,
				"'checklistItemState' is required.");

		// A null id means insert. Any non-null id means update, which throws if no row has that
		// id.
		return checklistItemState.getId() == null ? insert(checklistItemState)
				: update(checklistItemState);
	}

	private long insert(ChecklistItemState checklistItemState) {
		return databaseService.insert("checklist_item_state",
				buildValues(checklistItemState));
	}

	/**
	 * The id column is left out, so insert leaves the key to the database and update never changes
	 * it.
	 */
	private ContentValues buildValues(ChecklistItemState checklistItemState) {
		ContentValues values = new ContentValues();
		values.put("procedure_log_entry_id",
				checklistItemState.getProcedureLogEntryId());
		values.put("checklist_item_state_value",
				checklistItemState.getChecklistItemStateValue());
		return values;
	}

	private long update(ChecklistItemState checklistItemState) {
		int count = databaseService.update(
				"checklist_item_state",
				buildValues(checklistItemState),
				"checklist_item_state_id = ?",
				new String[] { checklistItemState.getId().toString() });

		// For example, saving a state with id 42 when no row 42 exists gives count 0 and throws
		// here.
		if (count != 1) {
			throw new AssertException("Could not update record id '"
					+ checklistItemState.getId() + "'.");
		}
		return checklistItemState.getId();

	}

	@Override
	public int delete(Long checklistItemStateId) {
		// A null id throws at toString.
		return databaseService.delete("checklist_item_state",
				"checklist_item_state_id = ?",
				new String[] { checklistItemStateId.toString() });
	}

	@Override
	public List<ChecklistItemState> findByProcedureLogEntry(
			Long procedureLogEntryId) {
		// A null entry id returns null rather than an empty list.
		return procedureLogEntryId == null ? null : STATE_ROW_MAPPER.list(databaseService.query(
				"SELECT * FROM checklist_item_state WHERE procedure_log_entry_id = ? ",
				new String[] { procedureLogEntryId.toString() }));
	}

	@Override
	public int deleteByProcedureLogEntry(Long procedureLogEntryId) {

		// A null entry id throws at toString before deleting.
		return databaseService
				.delete("checklist_item_state",
						"procedure_log_entry_id = ?",
						new String[] { procedureLogEntryId.toString() });
	}

	@Override
	public ChecklistItemState fetchByChecklistItemAndProcedureLog(
			Long checklistItemId, Long procedureLogId) {

		// Both ids must be non-null for toString. The checklist item is matched on the log entry,
		// not on the state row, and the result is a single state.
		return STATE_ROW_MAPPER
				.uniqueResult(databaseService
						.query(" SELECT cis.* FROM checklist_item_state cis "
								+ " INNER JOIN procedure_log_entry ple on ple.procedure_log_entry_id = cis.procedure_log_entry_id "
								+ " INNER JOIN procedure_log pl ON pl.procedure_log_id = ple.procedure_log_id "
								+ " WHERE ple.checklist_item_id = ? "
								+ "   AND pl.procedure_log_id = ? ",
								new String[] { checklistItemId.toString(),
										procedureLogId.toString() }));
	}

}
