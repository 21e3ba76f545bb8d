/*
 * Checks how the schedule service rates form 10 at premise 1: unscheduled, in progress, ending
 * soon or not in progress. It also checks whether a completion falls inside the running window.
 * setUp pins the device zone and the premise's zone to fixed clock readings. Each assertion then
 * rewrites the single schedule 500 through state() and reads the state back, so within a test each
 * assertion depends on the premise and completion rows left by the lines before it. The JVM
 * default zone is replaced for each test and restored afterwards.
 */
package ca.raltenix.worksheets.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.raltenix.worksheets.dao.FormPremiseDaoImpl;
import ca.raltenix.worksheets.dao.PremiseDaoImpl;
import ca.raltenix.worksheets.dao.ScheduleDaoImpl;
import ca.raltenix.worksheets.dao.SchedulePremiseDaoImpl;
import ca.raltenix.worksheets.domain.FormPremise;
import ca.raltenix.worksheets.domain.Premise;
import ca.raltenix.worksheets.domain.Schedule;
import ca.raltenix.worksheets.domain.SchedulePremise;
import ca.raltenix.worksheets.enums.FormScheduleStateEnum;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Schedule states of form 10 at premise 1. The zones are made so that it is now 12:00 on the
 * device (zone A) and 22:00 at the premise (zone B, ten hours ahead), whatever the real time.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleServiceImplTest {

    /**
     * All seven weekday bits set (0b1111111); subtracting one todayBit value leaves every day
     * except today.
     */
    private static final int EVERY_DAY = 127;
    /**
     * Read when the test object is built, before setUp changes the default, so tearDown can put
     * the runner's zone back.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private TimeZone a;
    private TimeZone b;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        DatabaseServiceImpl.INSTANCE.openDatabase(RuntimeEnvironment.getApplication());
        // Both zones come from the UTC clock before the default is changed; b is 600 minutes ahead
        // of a when both calls fall in the same minute.
        a = zoneWhereItIsNow(12 * 60);
        b = zoneWhereItIsNow(22 * 60);
        TimeZone.setDefault(a);
        // The premise starts in zone a, so premise time and device time agree until
        // statesAcrossTimeZones saves it again.
        PremiseDaoImpl.INSTANCE.save(new Premise(1L, "Main Street", a.getID()));
        // Links schedule 500, the id that every state() call saves, to premise 1.
        SchedulePremiseDaoImpl.INSTANCE.save(new SchedulePremise(500L, 1L));
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(deviceZone);
        AppState.reset();
    }

    @Test
    public void statesAcrossTheDayAndTheWeek() {
        // Runs before any state() call, so no schedule 500 exists yet.
        assertEquals(FormScheduleStateEnum.UNSCHEDULED, ScheduleServiceImpl.INSTANCE.fetchFormScheduleState(10L, 1L).getScheduleState());
        // At 12:00 the 11:00-13:00 window has 60 minutes left, which is still IN_PROGRESS with a
        // 30-minute warning; the 90-minute warning on the next line covers those 60 minutes and
        // gives ENDING_SOON.
        assertEquals(FormScheduleStateEnum.IN_PROGRESS, state("11:00", "13:00", EVERY_DAY, 30, null, true));
        assertEquals(FormScheduleStateEnum.ENDING_SOON, state("11:00", "13:00", EVERY_DAY, 90, null, true));
        // Windows lying wholly after or wholly before 12:00.
        assertEquals(FormScheduleStateEnum.NOT_IN_PROGRESS, state("13:00", "14:00", EVERY_DAY, null, null, true));
        assertEquals(FormScheduleStateEnum.NOT_IN_PROGRESS, state("10:00", "11:00", EVERY_DAY, null, null, true));
        // Today's weekday bit in zone a alone matches; every bit except today's does not.
        assertEquals(FormScheduleStateEnum.IN_PROGRESS, state("11:00", "13:00", todayBit(a), null, null, true));
        assertEquals(FormScheduleStateEnum.NOT_IN_PROGRESS, state("11:00", "13:00", EVERY_DAY - todayBit(a), null, null, true));

        long now = System.currentTimeMillis();
        // Completed at 11:50 device time, inside the 11:00-13:00 window saved on the next line.
        FormPremiseDaoImpl.INSTANCE.save(new FormPremise(10L, 1L, now - 10 * 60000));
        // The returned state is ignored; this call only puts the every-day window back in place
        // for the completion checks.
        state("11:00", "13:00", EVERY_DAY, null, null, true);
        assertTrue(ScheduleServiceImpl.INSTANCE.fetchFormScheduleState(10L, 1L).isCompletedDuringSchedule());
        FormPremise completed = FormPremiseDaoImpl.INSTANCE.fetch(10L, 1L);
        // 10:30 is before the window opened at 11:00, so the completion no longer counts.
        completed.setLastCompletedDateMillis(now - 90 * 60000);
        FormPremiseDaoImpl.INSTANCE.save(completed);
        assertFalse(ScheduleServiceImpl.INSTANCE.fetchFormScheduleState(10L, 1L).isCompletedDuringSchedule());
    }

    @Test
    public void statesAcrossTimeZones() {
        // the schedule's own zone, or the premise's zone when it asks for it
        assertEquals(FormScheduleStateEnum.IN_PROGRESS, state("21:00", "23:00", EVERY_DAY, null, b.getID(), false));
        // Same schedule, but with usePremiseTimeZone set, the premise's zone a (12:00) wins over
        // b, so 21:00-23:00 has not begun.
        assertEquals(FormScheduleStateEnum.NOT_IN_PROGRESS, state("21:00", "23:00", EVERY_DAY, null, b.getID(), true));
        // With the premise in b, the premise's 22:00 is the clock even though the schedule now
        // names a.
        PremiseDaoImpl.INSTANCE.save(new Premise(1L, "Main Street", b.getID()));
        assertEquals(FormScheduleStateEnum.IN_PROGRESS, state("21:00", "23:00", EVERY_DAY, null, a.getID(), true));
        // a premise without a zone falls back to the schedule's zone
        PremiseDaoImpl.INSTANCE.save(new Premise(1L, "Main Street", null));
        // The schedule's zone b applies, where it is 22:00.
        assertEquals(FormScheduleStateEnum.IN_PROGRESS, state("21:00", "23:00", EVERY_DAY, null, b.getID(), true));

        // 05:00 at the premise was 19:00 yesterday on the device: still today's window, on the
        // premise's weekday
        assertEquals(FormScheduleStateEnum.IN_PROGRESS, state("05:00", "23:30", EVERY_DAY, null, b.getID(), false));
        // Only zone b's weekday bit is set, so the weekday is taken at the premise.
        assertEquals(FormScheduleStateEnum.IN_PROGRESS, state("05:00", "23:30", todayBit(b), null, b.getID(), false));
        // Ending at 21:30, the window closed half an hour before the premise's 22:00.
        assertEquals(FormScheduleStateEnum.NOT_IN_PROGRESS, state("05:00", "21:30", EVERY_DAY, null, b.getID(), false));
    }

    @Test
    public void overnightSchedules() {
        // 22:00 at the premise: tonight's schedule has begun
        assertEquals(FormScheduleStateEnum.IN_PROGRESS, state("21:00", "06:00", todayBit(b), null, b.getID(), false));
        // 02:00 at c: the schedule that began yesterday at 22:00 runs until 06:00, on yesterday's weekday
        TimeZone c = zoneWhereItIsNow(2 * 60);
        // Previous day's bit: Monday (1) wraps to Sunday (64), and any other bit moves down one,
        // so Wednesday 4 gives Tuesday 2.
        int yesterday = todayBit(c) == 1 ? 64 : todayBit(c) >> 1;
        // At 02:00 in c, the window that opened at 22:00 yesterday is still running and is matched
        // against yesterday's weekday.
        assertEquals(FormScheduleStateEnum.IN_PROGRESS, state("22:00", "06:00", yesterday, null, c.getID(), false));
        // Every other weekday, today's included, gives NOT_IN_PROGRESS.
        assertEquals(FormScheduleStateEnum.NOT_IN_PROGRESS, state("22:00", "06:00", EVERY_DAY - yesterday, null, c.getID(), false));
        // A window from 22:00 to 01:00 closed an hour ago.
        assertEquals(FormScheduleStateEnum.NOT_IN_PROGRESS, state("22:00", "01:00", EVERY_DAY, null, c.getID(), false));
    }

    /**
     * Saves schedule 500 for form 10 with the given fields, then reads form 10's state at premise
     * 1; timeZone is the schedule's own zone id, and it and warningMinutes may be null.
     */
    private FormScheduleStateEnum state(String start, String end, int days, Integer warningMinutes, String timeZone, boolean usePremiseTimeZone) {
        ScheduleDaoImpl.INSTANCE.save(new Schedule(500L, 10L, start, end, timeZone, days, warningMinutes, usePremiseTimeZone));
        return ScheduleServiceImpl.INSTANCE.fetchFormScheduleState(10L, 1L).getScheduleState();
    }

    /** Schedule days run from Monday (bit 0) to Sunday (bit 6). */
    private static int todayBit(TimeZone zone) {
        // Calendar numbers Sunday 1 to Saturday 7, read in the given zone.
        int dayOfWeek = Calendar.getInstance(zone).get(Calendar.DAY_OF_WEEK);
        // (dayOfWeek + 5) % 7 maps Monday 2 to 0, Saturday 7 to 5 and Sunday 1 to 6, so Tuesday
        // gives 1 << 1 = 2.
        return 1 << ((dayOfWeek + 5) % 7);
    }

    private static TimeZone zoneWhereItIsNow(int minuteOfDay) {
        // Offset from UTC, in minutes, that makes the zone's clock read minuteOfDay now; at 09:30
        // UTC (minute 570) a target of 720 gives +150, and at 14:00 UTC (840) a target of 120
        // gives -720.
        int offset = (int) (minuteOfDay - (System.currentTimeMillis() / 60000) % 1440);
        // Builds a custom id such as GMT+02:30 or GMT-12:00 from the offset's sign, hours and
        // minutes.
        return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60));
    }
}
