/*
 * Builds the rows shown for a form, each joined with what one procedure log recorded for it.
 * fetchItemListByForm loads the form's checklist items, builds a summary for each through
 * buildSummary, then sorts them. The other two public methods only choose which log to use (the
 * one in progress at a premise, or the form's last one) and pass its id, or null when there is
 * none. buildSummary reads the temperature item and its range, then the log entry with its
 * children and its image. The only state is the dependency references, set once.
 */
package ca.raltenix.worksheets.service.impl;

import ca.raltenix.worksheets.dao.ActionParameterDao;
import ca.raltenix.worksheets.dao.ActionParameterDaoImpl;
import ca.raltenix.worksheets.dao.ChecklistItemDao;
import ca.raltenix.worksheets.dao.ChecklistItemDaoImpl;
import ca.raltenix.worksheets.dao.ImageDao;
import ca.raltenix.worksheets.dao.ImageDaoImpl;
import ca.raltenix.worksheets.dao.ProcedureLogEntryDao;
import ca.raltenix.worksheets.dao.ProcedureLogEntryDaoImpl;
import ca.raltenix.worksheets.dao.TemperatureItemDao;
import ca.raltenix.worksheets.dao.TemperatureItemDaoImpl;
import ca.raltenix.worksheets.domain.ChecklistItem;
import ca.raltenix.worksheets.domain.Image;
import ca.raltenix.worksheets.domain.ProcedureLogEntry;
import ca.raltenix.worksheets.domain.TemperatureItem;
import ca.raltenix.worksheets.dto.ActionParameterSummary;
import ca.raltenix.worksheets.dto.ActionSummaryFull;
import ca.raltenix.worksheets.dto.ChecklistItemSummary;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.ProcedureLogSummary;
import ca.raltenix.worksheets.dto.TemperatureItemReadSummary;
import ca.raltenix.worksheets.dto.TemperatureRangeSummaryFull;
import ca.raltenix.worksheets.enums.SkipReasonEnum;
import ca.raltenix.worksheets.service.ActionService;
import ca.raltenix.worksheets.service.ChecklistItemService;
import ca.raltenix.worksheets.service.FormItemService;
import ca.raltenix.worksheets.service.ProcedureLogService;
import ca.raltenix.worksheets.service.TemperatureRangeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of high-level service interface for the items of a form, each with what a
 * procedure log holds for it.
 */
public enum FormItemServiceImpl implements FormItemService {

	/**
	 * The single constant makes the service a shared singleton; its dependency fields are filled
	 * from the other singletons when the enum is first loaded.
	 */
	INSTANCE;

	// DEPENDENCIES
	// ============

	private ChecklistItemDao checklistItemDao = ChecklistItemDaoImpl.INSTANCE;
	private TemperatureItemDao temperatureItemDao = TemperatureItemDaoImpl.INSTANCE;
	private ProcedureLogEntryDao procedureLogEntryDao = ProcedureLogEntryDaoImpl.INSTANCE;
	private ActionParameterDao actionParameterDao = ActionParameterDaoImpl.INSTANCE;
	private ImageDao imageDao = ImageDaoImpl.INSTANCE;
	private ChecklistItemService checklistItemService = ChecklistItemServiceImpl.INSTANCE;
	private TemperatureRangeService temperatureRangeService = TemperatureRangeServiceImpl.INSTANCE;
	private ActionService actionService = ActionServiceImpl.INSTANCE;
	private ProcedureLogService procedureLogService = ProcedureLogServiceImpl.INSTANCE;

	// IMPLEMENTATION
	// ==============

	/**
	 * One summary per checklist item of the form, in display order. A null log gives blank items.
	 */
	@Override
	public List<FormItemSummary> fetchItemListByForm(Long formId, Long procedureLogId) {
		List<FormItemSummary> result = new ArrayList<FormItemSummary>();
		for (ChecklistItem checklistItem : checklistItemDao.fetchByForm(formId)) {
			result.add(buildSummary(checklistItemService.fetchSummary(checklistItem.getId()), procedureLogId));
		}
		// Display order comes from the comparator, not from the order the DAO returns the items
		// in.
		Collections.sort(result, FormItemSummary.ORDER_COMPARATOR);
		return result;
	}

	@Override
	public List<FormItemSummary> fetchInProgressSummariesByForm(Long formId, Long premiseId) {
		// Passes false, the same flag FormServiceImpl passes so that reading a form does not start
		// a log.
		return fetchItemListByForm(formId, getId(procedureLogService.fetchInProgressSummaryByFormAndPremise(formId, premiseId, false)));
	}

	@Override
	public List<FormItemSummary> fetchLastSummaryByForm(Long formId) {
		return fetchItemListByForm(formId, getId(procedureLogService.fetchLastSummaryByForm(formId)));
	}

	/**
	 * Turns a missing log into a null id, which fetchItemListByForm treats as blank items.
	 */
	private Long getId(ProcedureLogSummary procedureLog) {
		return procedureLog == null ? null : procedureLog.getId();
	}

	/**
	 * A checklist answer gives the value and the entry's date; a temperature read gives its last
	 * value with that value's date, action, chosen action parameter, skip reason and note.
	 */
	private FormItemSummary buildSummary(ChecklistItemSummary item, Long procedureLogId) {
		// For a plain checklist item this is null, so temperatureItemId and range stay null.
		TemperatureItem temperatureItem = temperatureItemDao.fetchByChecklistItem(item.getId());
		Long temperatureItemId = null;
		TemperatureRangeSummaryFull range = null;
		if (temperatureItem != null) {
			temperatureItemId = temperatureItem.getId();
			range = temperatureRangeService.fetchSummary(temperatureItem.getTemperatureRangeId());
		}

		String value = null;
		Long readingDateMillis = null;
		ActionSummaryFull action = null;
		ActionParameterSummary parameter = null;
		SkipReasonEnum skipReason = null;
		String note = null;
		String imageName = null;
		// A null log id skips the query, so every value field below stays null and the row is
		// blank.
		ProcedureLogEntry entry = procedureLogId == null ? null : procedureLogEntryDao.fetchWithChildrenByProcedureLogAndChecklistItem(procedureLogId, item.getId());
		if (entry != null) {
			// The entry's date is set first; a temperature read below overrides it with the read's
			// own date.
			readingDateMillis = entry.getEntryDateMillis();
			if (!entry.getChecklistItemStates().isEmpty()) {
				// Only the first checklist state is used.
				value = entry.getChecklistItemStates().get(0).getChecklistItemStateValue();
			}
			if (!entry.getTemperatureItemReads().isEmpty()) {
				TemperatureItemReadSummary read = new TemperatureItemReadSummary(entry.getTemperatureItemReads().get(0));
				// A temperature read replaces any checklist value; toPlainString avoids exponent
				// form, so a value of 1E+2 gives "100".
				value = read.getValue() == null ? null : read.getValue().toPlainString();
				readingDateMillis = read.getReadingDateMillis();
				action = actionService.fetchSummary(read.getActionId());
				// A read with no chosen parameter skips the lookup.
				parameter = read.getActionParameterId() == null ? null : actionParameterDao.find(read.getActionParameterId());
				// The skip reason is converted from its stored string form.
				skipReason = SkipReasonEnum.fromString(read.getSkipReason());
				note = read.getNote();
			}
			// The image is looked up by the entry's instance id.
			Image image = imageDao.fetchByProcedureLogEntry(entry.getInstanceId());
			imageName = image == null ? null : image.getImageName();
		}

		// The checklist item's id fills both the summary id and the checklist item id positions.
		return new FormItemSummary(item.getId(), item.getName(), item.getFormId(), procedureLogId, item.getId(), temperatureItemId, range, item,
				value, action, parameter, skipReason, note, imageName, readingDateMillis, item.getOrder(), item.isRequired());
	}

}
