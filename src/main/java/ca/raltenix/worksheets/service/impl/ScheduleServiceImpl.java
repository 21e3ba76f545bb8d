/*
 * Works out whether a form at a premise is inside one of its daily schedule windows right now, and
 * whether the form was last completed inside a window. fetchFormScheduleState loads the form's
 * schedules, the form-premise link and the premise summary from the DAO singletons set in the
 * constructor. For each schedule it picks a time zone, builds today's start and end, shifts
 * windows that cross midnight, checks the weekday bitmask and sets a state. The loop stops at the
 * first schedule that is in progress or ending soon; otherwise the state set for the last schedule
 * checked is returned. fetchByFormAndPremise passes straight through to the DAO.
 */
package ca.raltenix.worksheets.service.impl;

import android.util.Log;

import ca.raltenix.worksheets.dao.FormPremiseDao;
import ca.raltenix.worksheets.dao.FormPremiseDaoImpl;
import ca.raltenix.worksheets.dao.PremiseDao;
import ca.raltenix.worksheets.dao.PremiseDaoImpl;
import ca.raltenix.worksheets.dao.ScheduleDao;
import ca.raltenix.worksheets.dao.ScheduleDaoImpl;
import ca.raltenix.worksheets.domain.FormPremise;
import ca.raltenix.worksheets.dto.FormScheduleStatus;
import ca.raltenix.worksheets.dto.PremiseSummary;
import ca.raltenix.worksheets.dto.ScheduleSummary;
import ca.raltenix.worksheets.enums.FormScheduleStateEnum;
import ca.raltenix.worksheets.service.ScheduleService;
import ca.raltenix.worksheets.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public enum ScheduleServiceImpl implements ScheduleService {

	INSTANCE;

	private static final String LOG = "ScheduleService";

	private ScheduleDao scheduleDao;
	private PremiseDao premiseDao;
	private FormPremiseDao formPremiseDao;

	ScheduleServiceImpl() {
		this.scheduleDao = ScheduleDaoImpl.INSTANCE;
		this.premiseDao = PremiseDaoImpl.INSTANCE;
		this.formPremiseDao = FormPremiseDaoImpl.INSTANCE;
	}

	@Override
	public List<ScheduleSummary> fetchByFormAndPremise(Long formId, Long premiseId) {
		return this.scheduleDao.fetchSummaryByFormAndPremise(formId, premiseId);
	}

	@Override
	public FormScheduleStatus fetchFormScheduleState(Long formId, Long premiseId) {
		List<ScheduleSummary> schedules = this.scheduleDao.fetchSummaryByFormAndPremise(formId, premiseId);
		FormPremise formPremise = this.formPremiseDao.fetch(formId, premiseId);
		Long lastCompletedDateMillis = formPremise == null ? null : formPremise.getLastCompletedDateMillis();
		PremiseSummary premise = this.premiseDao.findSummary(premiseId);
		// The premise summary is dereferenced here with no null check, so a premise id that finds
		// no summary throws.
		String premiseTimeZone = premise.getTimeZone();
		boolean completedDuringSchedule = false;
		// Stays UNSCHEDULED when the form has no schedules at this premise, because the loop never
		// runs.
		FormScheduleStateEnum scheduleState = FormScheduleStateEnum.UNSCHEDULED;
		for (ScheduleSummary schedule : schedules) {
			TimeZone timeZone = null;
			// The schedule's own zone is used unless it asks for the premise zone. It is also used
			// when the premise has no zone.
			if (!schedule.isUsePremiseTimeZone()) {
				Log.d(LOG, "Using schedule timezone = " + schedule.getTimeZone());
				timeZone = TimeZone.getTimeZone(schedule.getTimeZone());
			} else {
				if (premiseTimeZone != null) {
					Log.d(LOG, "Using premise timezone = " + premiseTimeZone);
					timeZone = TimeZone.getTimeZone(premiseTimeZone);
				} else {
					Log.w(LOG, "Schedule [" + schedule.getId() + "] - [" + schedule.getStartTime() + " - " + schedule.getEndTime() + "] on form [" + formId + "] wants to use premise timezone, but premise [" + premise.getId() + " - " + premise.getName() + "] doesn't have one");
					Log.w(LOG, "Falling back to schedule timezone");
					Log.d(LOG, "Want to use premise timezone, but couldn't.  Using = " + schedule.getTimeZone());
					timeZone = TimeZone.getTimeZone(schedule.getTimeZone());
				}
			}
			Date startDate = DateUtils.parseTimeForToday(schedule.getStartTime(), timeZone);
			Date endDate = DateUtils.parseTimeForToday(schedule.getEndTime(), timeZone);
			Log.d(LOG, "Start " + timeZone.getDisplayName() + " [" + schedule.getStartTime() + "] - End " + timeZone.getDisplayName() + " [" + schedule.getEndTime() + "]");
			Log.d(LOG, "Start Date [" + startDate + "] - End Date [" + endDate + "]");

			// An end at or before the start means the window crosses midnight. For 22:00–06:00, if
			// today's 06:00 is still ahead, the window is yesterday 22:00 to today 06:00.
			// Otherwise it is today 22:00 to tomorrow 06:00. Equal times give a 24-hour window.
			if (endDate.compareTo(startDate) <= 0) {
				Calendar tempCal = GregorianCalendar.getInstance();
				if (endDate.getTime() > System.currentTimeMillis()) {
					// before today's end the schedule is the one that started yesterday
					tempCal.setTime(startDate);
					tempCal.add(Calendar.DAY_OF_MONTH, -1);
					startDate = tempCal.getTime();
				} else {
					tempCal.setTime(endDate);
					tempCal.add(Calendar.DAY_OF_MONTH, 1);
					endDate = tempCal.getTime();
				}
				Log.d(LOG, "New Start Date [" + startDate + "] - End Date [" + endDate + "]");
			}

			// go through the days bit by bit and build an array of what days are
			// valid
			int days = schedule.getDays();
			// Bit i of days enables validDays[i]. For example, days = 5 (binary 101) enables
			// indexes 0 and 2.
			boolean[] validDays = new boolean[7];
			int mask = 1;
			for (int i = 0; i < 7; i++) {
				if ((days & mask) != 0) {
					validDays[i] = true;
				}
				mask = mask << 1;
			}

			Calendar now = Calendar.getInstance();
			Date nowDate = now.getTime();
			Calendar startCal = Calendar.getInstance(timeZone);
			startCal.setTime(startDate);
			// The weekday comes from the start date in the schedule's zone, so an overnight window
			// is judged by the day it started. The normalized value must run 1 to 7 so that
			// dayOfWeek-1 is a valid index.
			int dayOfWeek = DateUtils.normalizeCalendarDayOfWeekToJoda(startCal.get(Calendar.DAY_OF_WEEK));
			if (startDate != null && endDate != null) {
				// The window is start-inclusive and end-exclusive.
				if (validDays[dayOfWeek-1] && startDate.compareTo(nowDate) <= 0 && endDate.compareTo(nowDate) > 0) {
					if (schedule.getWarningMinutes() != null) {
						long endMillis = endDate.getTime();
						// With warningMinutes = 15 and an end of 17:00, the state becomes
						// ENDING_SOON from 16:45 up to, but not including, 17:00.
						if (endMillis - (schedule.getWarningMinutes() * 60 * 1000) <= nowDate.getTime() && endDate.compareTo(nowDate) > 0) {
							scheduleState = FormScheduleStateEnum.ENDING_SOON;
						} else {
							scheduleState = FormScheduleStateEnum.IN_PROGRESS;
						}
					} else {
						scheduleState = FormScheduleStateEnum.IN_PROGRESS;
					}
				} else {
					scheduleState = FormScheduleStateEnum.NOT_IN_PROGRESS;
				}
				// if the form was completed during the schedule
				if (lastCompletedDateMillis != null && startDate.getTime() <= lastCompletedDateMillis && endDate.getTime() > lastCompletedDateMillis) {
					completedDuringSchedule = true;
				}
			} else {
				scheduleState = FormScheduleStateEnum.UNSCHEDULED;
			}
			// An active schedule wins, so later schedules cannot overwrite its state with
			// NOT_IN_PROGRESS.
			if (FormScheduleStateEnum.IN_PROGRESS == scheduleState || FormScheduleStateEnum.ENDING_SOON == scheduleState) {
				break;
			}
		}
		if (scheduleState == null) {
			scheduleState = FormScheduleStateEnum.UNSCHEDULED;
		}
		return new FormScheduleStatus(formId, premiseId, lastCompletedDateMillis, completedDuringSchedule, scheduleState);
	}

}
