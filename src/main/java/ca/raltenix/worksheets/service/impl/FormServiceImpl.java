package ca.raltenix.worksheets.service.impl;

import ca.raltenix.worksheets.dao.FormDao;
import ca.raltenix.worksheets.dao.FormDaoImpl;
import ca.raltenix.worksheets.dto.FormScheduleStatus;
import ca.raltenix.worksheets.dto.FormSummary;
import ca.raltenix.worksheets.dto.FormSummaryFull;
import ca.raltenix.worksheets.dto.ProcedureLogSummary;
import ca.raltenix.worksheets.service.FormItemService;
import ca.raltenix.worksheets.service.FormService;
import ca.raltenix.worksheets.service.ProcedureLogService;
import ca.raltenix.worksheets.service.ScheduleService;
import ca.raltenix.worksheets.util.FormInfoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of high-level service interface for forms: each form of a user at a premise with
 * its log in progress, its outstanding item count and its schedule state.
 */
public enum FormServiceImpl implements FormService {

	INSTANCE;

	// DEPENDENCIES
	// ============

	private FormDao formDao = FormDaoImpl.INSTANCE;
	private ProcedureLogService procedureLogService = ProcedureLogServiceImpl.INSTANCE;
	private FormItemService formItemService = FormItemServiceImpl.INSTANCE;
	private ScheduleService scheduleService = ScheduleServiceImpl.INSTANCE;

	// IMPLEMENTATION
	// ==============

	/**
	 * The list is a new mutable list that callers may sort and remove from. A form with no log in
	 * progress counts no outstanding items; one with a log counts the required items its entries
	 * have not completed yet.
	 */
	@Override
	public List<FormSummaryFull> fetchSummariesByUserAndPremise(String username, Long premiseId) {
		List<FormSummaryFull> result = new ArrayList<FormSummaryFull>();
		for (FormSummary form : formDao.fetchSummariesByUserAndPremise(username, premiseId)) {
			// false: reading the drawer must not start a log
			ProcedureLogSummary log = procedureLogService.fetchInProgressSummaryByFormAndPremise(form.getId(), premiseId, false);
			// This is zero, not null, when no log is in progress; the start and end dates then
			// stay null.
			Integer incompleteCount = 0;
			Long startDateMillis = null;
			Long endDateMillis = null;
			if (log != null) {
				// The full item list is built for each form with a log, only to count what is
				// outstanding.
				incompleteCount = FormInfoUtils.getTrueOutstandingCount(formItemService.fetchItemListByForm(form.getId(), log.getId()));
				startDateMillis = log.getStartDateMillis();
				endDateMillis = log.getEndDateMillis();
			}
			// The schedule state is fetched for every form, whether or not it has a log.
			FormScheduleStatus status = scheduleService.fetchFormScheduleState(form.getId(), premiseId);
			// log != null tells whether a log is in progress.
			result.add(new FormSummaryFull(form, log != null, incompleteCount, startDateMillis, endDateMillis, status));
		}
		return result;
	}

	@Override
	public FormSummary fetch(Long id) {
		return formDao.findSummary(id);
	}

}
