/*
 * Tests of the storage layer: DAO singletons write rows, and the matching service singletons or
 * DAO queries read them back. Each check covers how the database lookups behave, including
 * case-insensitive usernames, updates in place, saves matched by alias, joins through mapping
 * tables and deletes that cascade. Every test starts and ends with `AppState.reset`, so the
 * database is opened fresh through `DatabaseServiceImpl` for each test. Tests such as the
 * single-user count depend on the tables holding only what the test itself wrote.
 */
package ca.raltenix.worksheets.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.raltenix.worksheets.dao.*;
import ca.raltenix.worksheets.domain.*;
import ca.raltenix.worksheets.dto.*;
import ca.raltenix.worksheets.enums.ActionTypeEnum;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;
import ca.raltenix.worksheets.enums.MeasurementSystem;
import ca.raltenix.worksheets.enums.TemperatureStateEnum;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.PremiseService;
import ca.raltenix.worksheets.service.UserService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The database made from res/raw/fsm_portal and fsm_results_portal, written through the DAOs and
 * read back through the data services, as the app does after a sync and while filling in forms.
 */
@RunWith(RobolectricTestRunner.class)
public class DataServicesTest {

    /**
     * Resetting first closes any helper left in the shared singleton, so the open that follows
     * creates a new one.
     */
    @Before
    public void openDatabase() throws Exception {
        AppState.reset();
        DatabaseServiceImpl.INSTANCE.openDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeDatabase() throws Exception {
        // Closes the helper opened in setUp and clears the app state, so the next test starts as a
        // new process.
        AppState.reset();
    }

    @Test
    public void configurationIsStoredAndReadBack() {
        PremiseDaoImpl.INSTANCE.save(new Premise(1L, "Main Street", "America/Toronto"));
        PremiseDaoImpl.INSTANCE.save(new Premise(2L, "Harbour", null));
        // Premise 3 gets no user mapping; that is used below to show `findWithRequiredUser`
        // returning null.
        PremiseDaoImpl.INSTANCE.save(new Premise(3L, "Nobody's", null));
        UserPremiseDaoImpl.INSTANCE.save(new UserPremise("user1", 1L));
        UserPremiseDaoImpl.INSTANCE.save(new UserPremise("user1", 2L));
        FormDaoImpl.INSTANCE.save(new Form(10L, 3, "Checks", "SPOT_CHECK"));
        // Form 10 is linked only to premise 2, so the per-form lookup below returns just that
        // premise.
        FormPremiseDaoImpl.INSTANCE.save(new FormPremise(10L, 2L, null));
        // a second save of a portal row updates it in place
        PremiseDaoImpl.INSTANCE.save(new Premise(2L, "Harbour Cafe", "America/Vancouver"));

        PremiseService premiseService = PremiseServiceImpl.INSTANCE;
        // The query uses USER1 while the rows were saved under user1, so username lookup ignores
        // case. A set is compared because the order is not fixed by the test.
        assertEquals(new HashSet<String>(Arrays.asList("Harbour Cafe", "Main Street")), new HashSet<String>(names(premiseService.fetchSummariesByUser("USER1"))));
        assertEquals(Arrays.asList("Harbour Cafe"), names(premiseService.fetchSummariesByUserAndForm("user1", 10L)));
        assertEquals("America/Vancouver", premiseService.find(2L).getTimeZone());
        assertEquals(Long.valueOf(1L), premiseService.findWithRequiredUser(1L).getId());
        // Premise 3 exists but has no user, so the lookup that requires a user finds nothing.
        assertNull(premiseService.findWithRequiredUser(3L));
        assertEquals("SPOT_CHECK", FormDaoImpl.INSTANCE.fetchSummariesByUserAndPremise("user1", 2L).get(0).getFormTypeEnum().name());

        ChecklistItemDaoImpl.INSTANCE.save(new ChecklistItem(100L, 10L, "Fridge", "fridge", "TEMPERATURE", 2));
        // A REQUIRED parameter with int value 1 makes `isRequired` true on the item summary.
        ChecklistItemParameterDaoImpl.INSTANCE.save(new ChecklistItemParameter(1000L, 100L, 1, null, "REQUIRED"));
        ChecklistItemParameterDaoImpl.INSTANCE.save(new ChecklistItemParameter(1001L, 100L, null, "{\"value\":\"A\"}", "DEFAULT_VALUE"));
        ChecklistItemSummary item = ChecklistItemServiceImpl.INSTANCE.fetchSummary(100L);
        assertEquals("fridge", item.getAlias());
        assertEquals(2L, item.getOrder());
        assertTrue(item.isRequired());
        // Index 1 is the DEFAULT_VALUE parameter (id 1001). It carries only a string value, so its
        // int value is null.
        assertNull(item.getParameters().get(1).getIntValue());
        assertEquals("{\"value\":\"A\"}", item.getParameters().get(1).getStringValue());

        ActionDaoImpl.INSTANCE.save(new Action(400L, 10L, "Chill", "QUICK_CHILL"));
        ActionParameterDaoImpl.INSTANCE.save(new ActionParameter(4000L, 400L, "minutes", "30", null));
        TemperatureRangeDaoImpl.INSTANCE.save(new TemperatureRange(300L, 10L, "Chilled"));
        // Two parts of range 300: the good part from 2.1 to 5, with no action, and an open-ended
        // part from 5 up that is not good and links action 400.
        TemperatureRangePartDaoImpl.INSTANCE.save(new TemperatureRangePart(null, 300L, new BigDecimal("2.1"), new BigDecimal("5"), true, null));
        TemperatureRangePartDaoImpl.INSTANCE.save(new TemperatureRangePart(null, 300L, new BigDecimal("5"), null, false, 400L));
        TemperatureRangeSummaryFull range = TemperatureRangeServiceImpl.INSTANCE.fetchSummary(300L);
        assertEquals("Chilled", range.getName());
        assertEquals(new BigDecimal("2.1"), range.getGoodRange().getStartTemperature());
        // 6.5 falls only in the open upper part, giving HOT with the quick-chill action and its
        // minutes parameter.
        TemperatureState state = range.getTemperatureState(new BigDecimal("6.5"));
        assertEquals(TemperatureStateEnum.HOT, state.getState());
        assertEquals(ActionTypeEnum.QUICK_CHILL, state.getAction().getActionType());
        assertEquals("30", state.getAction().getParameterValue("minutes").getValue());
        // Both parts contain 5 as a bound, and the good one wins: the state is GOOD and no action
        // is linked.
        assertEquals(TemperatureStateEnum.GOOD, range.getTemperatureState(new BigDecimal("5")).getState());
        assertNull(range.getTemperatureState(new BigDecimal("5")).getAction());

        // The schedule is stored with a null warning and read back field for field through
        // `SchedulePremise`.
        ScheduleDaoImpl.INSTANCE.save(new Schedule(500L, 10L, "06:00", "11:30", "UTC", 31, null, true));
        SchedulePremiseDaoImpl.INSTANCE.save(new SchedulePremise(500L, 2L));
        List<ScheduleSummary> schedules = ScheduleServiceImpl.INSTANCE.fetchByFormAndPremise(10L, 2L);
        assertEquals(1, schedules.size());
        assertEquals("11:30", schedules.get(0).getEndTime());
        assertEquals(31, schedules.get(0).getDays());
        assertNull(schedules.get(0).getWarningMinutes());
        assertTrue(schedules.get(0).isUsePremiseTimeZone());
        // The schedule is mapped only to premise 2, so premise 1 gets none.
        assertTrue(ScheduleServiceImpl.INSTANCE.fetchByFormAndPremise(10L, 1L).isEmpty());
    }

    @Test
    public void usersAreStoredAndReadBack() {
        UserService userService = UserServiceImpl.INSTANCE;
        UserSaveCommand command = new UserSaveCommand();
        command.setUsername("user1");
        command.setPassword("pass1");
        command.setFirstName("Ann");
        command.setLastName("Lee");
        command.setMeasurementSystem("METRIC");
        command.setEnabled(true);
        // Without an id, `saveUser` inserts and returns the new row's id.
        Long id = userService.saveUser(command);

        UserSummary user = userService.fetchUser("USER1");
        assertEquals(id, user.getId());
        // The full name is the first and last name joined by a space.
        assertEquals("Ann Lee", user.getFullName());
        assertEquals(MeasurementSystem.METRIC, user.getMeasurementSystem());
        assertTrue(user.isEnabled());
        assertEquals("pass1", UserDaoImpl.INSTANCE.findByUsername("user1").getPassword());

        command.setId(id);
        command.setLastName("Smith");
        command.setMeasurementSystem("IMPERIAL");
        // With the id set, the same row is updated and its id returned: the table still holds one
        // user, now with the new last name and system.
        assertEquals(id, userService.saveUser(command));
        assertEquals(1, userService.fetchAllUsers().size());
        assertEquals("Ann Smith", userService.fetchAllUsers().get(0).getFullName());
        assertEquals(MeasurementSystem.IMPERIAL, userService.fetchUser("user1").getMeasurementSystem());

        // The mapping check only becomes true once a `UserPremise` row exists for that username.
        assertFalse(userService.userHasPremiseMapping("user1"));
        UserPremiseDaoImpl.INSTANCE.save(new UserPremise("user1", 1L));
        assertTrue(userService.userHasPremiseMapping("user1"));

        // An id with no row is refused with `AssertException`, not inserted.
        command.setId(id + 1);
        try {
            userService.saveUser(command);
            fail("editing a user that does not exist must fail");
        } catch (AssertException expected) {
        }
    }

    @Test
    public void resultsAreStoredAndReadBack() {
        // Saving with a null id returns the generated id, which the child rows below point at.
        Long logId = ProcedureLogDaoImpl.INSTANCE.save(new ProcedureLog(null, 10L, 3, 1L, "log-1", 1000L, null, null, "IN_PROGRESS"));
        Long entryId = ProcedureLogEntryDaoImpl.INSTANCE.save(new ProcedureLogEntry(null, logId, 100L, "entry-1", 2000L, "user1"));
        ChecklistItemStateDaoImpl.INSTANCE.save(new ChecklistItemState(null, entryId, "YES"));
        Long entry2Id = ProcedureLogEntryDaoImpl.INSTANCE.save(new ProcedureLogEntry(null, logId, 101L, "entry-2", 3000L, "user1"));
        // The read ties entry 2 to temperature item 200. The two values differ in every optional
        // field, so each getter is checked against a known column.
        Long readId = TemperatureItemReadDaoImpl.INSTANCE.save(new TemperatureItemRead(null, entry2Id, 200L));
        TemperatureReadValueDaoImpl.INSTANCE.save(new TemperatureReadValue(null, readId, new BigDecimal("3.5"), 3000L, true, false, null, null, null, "cold", "PROBE"));
        TemperatureReadValueDaoImpl.INSTANCE.save(new TemperatureReadValue(null, readId, null, 3500L, false, true, 400L, 4000L, "NO_PROBE", null, "MANUAL_ENTRY"));

        assertEquals("YES", ChecklistItemStateServiceImpl.INSTANCE.fetchSummary(100L, logId).getChecklistItemStateValue());
        List<TemperatureReadValueSummary> values = TemperatureItemReadServiceImpl.INSTANCE.fetchReadValues(200L, logId);
        assertEquals(2, values.size());
        // newest first
        assertNull(values.get(0).getTemperature());
        assertTrue(values.get(0).isDiscarded());
        assertFalse(values.get(0).isInRange());
        assertEquals(Long.valueOf(400L), values.get(0).getActionId());
        assertEquals("NO_PROBE", values.get(0).getSkipReason());
        assertEquals(new BigDecimal("3.5"), values.get(1).getTemperature());
        assertTrue(values.get(1).isInRange());
        assertEquals("cold", values.get(1).getNote());
        assertEquals(ChecklistEntrySourceEnum.PROBE, values.get(1).getSource());
        // Entry 2's date, 3000, is the latest among the log's entries.
        assertEquals(Long.valueOf(3000L), ProcedureLogEntryDaoImpl.INSTANCE.fetchMaxEntryDateMillisByProcedureLog(logId));

        ProcedureLog inProgress = ProcedureLogDaoImpl.INSTANCE.fetchInProgressByFormAndPremise(10L, 1L);
        assertEquals("log-1", inProgress.getInstanceId());
        // `fetchFullIncomplete` loads the whole tree: entries with their item states, and reads
        // with their values.
        List<ProcedureLog> outstanding = ProcedureLogDaoImpl.INSTANCE.fetchFullIncomplete();
        assertEquals(1, outstanding.size());
        List<ProcedureLogEntry> entries = outstanding.get(0).getProcedureLogEntries();
        assertEquals(2, entries.size());
        assertEquals(Long.valueOf(100L), entries.get(0).getChecklistItemId());
        assertEquals(1, entries.get(0).getChecklistItemStates().size());
        assertEquals(2, entries.get(1).getTemperatureItemReads().get(0).getTemperatureReadValues().size());

        // completed and uploaded: no longer outstanding
        inProgress.setStateType("COMPLETE");
        inProgress.setEndDateMillis(4000L);
        inProgress.setUploadDateMillis(5000L);
        // Once saved as COMPLETE with end and upload dates, the log drops out of the incomplete
        // list and shows under `findCompletedByForm`.
        ProcedureLogDaoImpl.INSTANCE.save(inProgress);
        assertTrue(ProcedureLogDaoImpl.INSTANCE.fetchFullIncomplete().isEmpty());
        assertEquals(1, ProcedureLogDaoImpl.INSTANCE.findCompletedByForm(10L).size());
        // Deleting the log removes its entries' states and reads as well.
        ProcedureLogDaoImpl.INSTANCE.delete(logId);
        assertNull(ChecklistItemStateServiceImpl.INSTANCE.fetchSummary(100L, logId));
        assertTrue(TemperatureItemReadDaoImpl.INSTANCE.fetchAll().isEmpty());

        Long imageId = ImageDaoImpl.INSTANCE.save(new Image("photo-1", "log-1", "entry-1", false));
        // A not-yet-uploaded image is queued; saving it with `uploaded` set moves it to the
        // uploaded list. Delete returns the count removed.
        assertEquals(1, ImageDaoImpl.INSTANCE.fetchImagesToUpload().size());
        Image image = ImageDaoImpl.INSTANCE.fetchByProcedureLogEntry("entry-1");
        image.setUploaded(true);
        ImageDaoImpl.INSTANCE.save(image);
        assertTrue(ImageDaoImpl.INSTANCE.fetchImagesToUpload().isEmpty());
        assertEquals(imageId, ImageDaoImpl.INSTANCE.fetchUploadedImages().get(0).getId());
        assertEquals(1, ImageDaoImpl.INSTANCE.delete(Collections.singleton(imageId)));

        long now = System.currentTimeMillis();
        OutstandingMessageDaoImpl.INSTANCE.save(new OutstandingMessage(null, 10L, 1L, "k1", "first", "WARNING", now, now + 60000));
        OutstandingMessageDaoImpl.INSTANCE.save(new OutstandingMessage(null, 10L, 1L, "k1", "again", "WARNING", now, now + 60000));
        // The k2 message expired a millisecond ago, so `deleteExpired` removes exactly it.
        OutstandingMessageDaoImpl.INSTANCE.save(new OutstandingMessage(null, 11L, 1L, "k2", "old", "INFO", now - 2, now - 1));
        // For form 10 and premise 1, the later k1 save, again, is what the summary returns.
        assertEquals("again", OutstandingMessageDaoImpl.INSTANCE.fetchSummaryByFormAndPremise(10L, 1L).getMessage());
        assertEquals(1, OutstandingMessageDaoImpl.INSTANCE.deleteExpired());
        // Premise 1 lists one summary after the expired one is gone, so the two k1 saves count as
        // one.
        assertEquals(1, OutstandingMessageDaoImpl.INSTANCE.fetchSummariesByPremise(1L).size());
    }

    @Test
    public void summariesAndSavesByAlias() {
        ActionDaoImpl.INSTANCE.save(new Action(400L, 10L, "Chill", "QUICK_CHILL"));
        assertEquals(ActionTypeEnum.QUICK_CHILL, ActionDaoImpl.INSTANCE.fetchAllSummaries().get(0).getActionType());

        ChecklistItemDaoImpl.INSTANCE.save(new ChecklistItem(100L, 10L, "Fridge", "fridge", "TEMPERATURE", 2));
        // A save without an id but with an alias already used in form 10 updates the existing row
        // and returns its id, 100.
        assertEquals(Long.valueOf(100L), ChecklistItemDaoImpl.INSTANCE.save(new ChecklistItem(null, 10L, "Fridge 2", "fridge", "TEMPERATURE", 2)));
        assertEquals("Fridge 2", ChecklistItemDaoImpl.INSTANCE.fetch(100L).getName());

        TemperatureRangeDaoImpl.INSTANCE.save(new TemperatureRange(300L, 10L, "Chilled"));
        TemperatureItemDaoImpl.INSTANCE.save(new TemperatureItem(200L, 100L, 300L));
        // A temperature item is linked to its range and found again by range id.
        assertEquals(Long.valueOf(300L), TemperatureItemDaoImpl.INSTANCE.fetchAllSummaries().get(0).getTemperatureRangeId());
        assertEquals(Long.valueOf(100L), TemperatureItemDaoImpl.INSTANCE.fetchByRangeId(300L).get(0).getChecklistItemId());
    }

    @Test
    public void deletingEntriesDeletesTheirReadsAndStates() {
        Long entryId = ProcedureLogEntryDaoImpl.INSTANCE.save(new ProcedureLogEntry(null, 1L, 100L, "entry-1", 2000L, "user1"));
        ChecklistItemStateDaoImpl.INSTANCE.save(new ChecklistItemState(null, entryId, "YES"));
        TemperatureItemReadDaoImpl.INSTANCE.save(new TemperatureItemRead(null, entryId, 200L));
        // The entry's log id 1 has no log row. Deleting the entry returns 1 and removes the state
        // and read that hang off it.
        assertEquals(1, ProcedureLogEntryDaoImpl.INSTANCE.delete(Collections.singleton(entryId)));
        assertTrue(ChecklistItemStateDaoImpl.INSTANCE.findByProcedureLogEntry(entryId).isEmpty());
        assertTrue(TemperatureItemReadDaoImpl.INSTANCE.fetchAll().isEmpty());
    }

    @Test
    public void aHelperOfAnyNameCreatesTheSchema() {
        // A helper opened under another file name still builds the full schema. The query would
        // fail on a missing table, and it finds the table empty.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "other.db", null, 37);
        assertFalse(helper.getWritableDatabase().rawQuery("SELECT * FROM procedure_log", null).moveToFirst());
        helper.close();
    }

    /**
     * Keeps the order of the input list, so callers can compare against an ordered list.
     */
    private static List<String> names(List<PremiseSummary> premises) {
        String[] names = new String[premises.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = premises.get(i).getName();
        }
        return Arrays.asList(names);
    }
}
