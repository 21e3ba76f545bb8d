/*
 * Runs the portal configuration sync twice with user1 as the current user, first with FIRST and
 * then with SECOND, and checks what the database holds afterwards. SECOND renames, adds and drops
 * children of form 1. It also leaves out form 2 and premise 101 and moves the user from premise
 * 101 to 102. Each assertion therefore shows whether a missing row was removed, kept or replaced.
 * Both tests start from the result of both syncs. list() turns each DAO result into a sorted
 * string, so the order in which rows come back does not matter.
 */
package ca.raltenix.worksheets.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ca.raltenix.worksheets.dao.ActionDaoImpl;
import ca.raltenix.worksheets.dao.ActionParameterDaoImpl;
import ca.raltenix.worksheets.dao.ChecklistItemDaoImpl;
import ca.raltenix.worksheets.dao.ChecklistItemParameterDaoImpl;
import ca.raltenix.worksheets.dao.FormDaoImpl;
import ca.raltenix.worksheets.dao.FormPremiseDaoImpl;
import ca.raltenix.worksheets.dao.PremiseDaoImpl;
import ca.raltenix.worksheets.dao.ScheduleDaoImpl;
import ca.raltenix.worksheets.dao.SchedulePremiseDaoImpl;
import ca.raltenix.worksheets.dao.TemperatureItemDaoImpl;
import ca.raltenix.worksheets.dao.TemperatureRangeDaoImpl;
import ca.raltenix.worksheets.dao.TemperatureRangePartDaoImpl;
import ca.raltenix.worksheets.dao.UserPremiseDaoImpl;
import ca.raltenix.worksheets.domain.xml.portal.config.FSMConfiguration;
import ca.raltenix.worksheets.dto.UserSummary;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

/**
 * syncConfigResults applied twice: the second configuration updates, adds and removes each part.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronizePortalServiceImplTest {

	/**
	 * The first stored state: form 1 with items 11-13, temperature item 21 on item 12, parameters
	 * 41 and 42, range 31 with two parts, action 51 with parameter 61, and schedules 71 and 72. It
	 * also holds form 2, premises 100 and 101 with user1 at both, and schedule 71 linked to both
	 * premises.
	 */
	private static final String FIRST = """
			<fsm-configuration><forms>
			 <form id="1" name="Opening" type="CHECKLIST" version="1">
			  <checklist-items>
			   <checklist-item id="11" alias="door" name="Door" checklistItemType="CHECKBOX" order="1"/>
			   <checklist-item id="12" alias="fridge" name="Fridge" checklistItemType="TEMPERATURE" order="2">
			    <temp-items><temp-item id="21" temp-range-id="31"/></temp-items></checklist-item>
			   <checklist-item id="13" alias="state" name="State" checklistItemType="VALUE_LIST" order="3">
			    <checklist-item-parameters><checklist-item-parameter id="41" type="ITEM" string-value="ok"/>
			     <checklist-item-parameter id="42" type="ITEM" string-value="bad"/></checklist-item-parameters></checklist-item>
			  </checklist-items>
			  <temp-ranges><temp-range id="31" name="Cold"><temp-range-parts>
			   <temp-range-part in-range="true" start-temp="0" end-temp="5"/>
			   <temp-range-part in-range="false" start-temp="5" action-id="51"/></temp-range-parts></temp-range></temp-ranges>
			  <actions><action id="51" name="Chill" type="QUICK_CHILL"><action-parameters>
			   <action-parameter id="61" key="minutes" value="30"/></action-parameters></action></actions>
			  <schedules><schedule id="71" start-time="08:00" end-time="10:00" days="127"/>
			   <schedule id="72" start-time="12:00" end-time="13:00" days="1"/></schedules>
			 </form>
			 <form id="2" name="Spot" type="SPOT_CHECK"/></forms>
			 <premises><premise id="100" name="Main"/><premise id="101" name="Annex"/></premises>
			 <form-premises><form-premise form-id="1" premise-id="100"/><form-premise form-id="2" premise-id="100"/>
			  <form-premise form-id="1" premise-id="101"/></form-premises>
			 <user-premises><user-premise username="user1" premise-id="100"/><user-premise username="user1" premise-id="101"/></user-premises>
			 <schedule-premises><schedule-premise schedule-id="71" premise-id="100"/><schedule-premise schedule-id="71" premise-id="101"/></schedule-premises>
			</fsm-configuration>""";

	/**
	 * The update leaves out item 11, parameter 42, the second range part, parameter 61, schedule
	 * 72, form 2, premise 101 and item 12's temperature item. It adds item 14, parameter 43,
	 * action 52, schedule 73 and premise 102, and gives form 1 and several kept rows new names or
	 * values.
	 */
	private static final String SECOND = """
			<fsm-configuration><forms>
			 <form id="1" name="Opening v2" type="CHECKLIST" version="2">
			  <checklist-items>
			   <checklist-item id="12" alias="fridge" name="Fridge 2" checklistItemType="TEMPERATURE" order="1"/>
			   <checklist-item id="13" alias="state" name="State" checklistItemType="VALUE_LIST" order="2">
			    <checklist-item-parameters><checklist-item-parameter id="41" type="ITEM" string-value="fine"/>
			     <checklist-item-parameter id="43" type="ITEM" string-value="poor"/></checklist-item-parameters></checklist-item>
			   <checklist-item id="14" alias="notes" name="Notes" checklistItemType="TEXT_BOX" order="3"/>
			  </checklist-items>
			  <temp-ranges><temp-range id="31" name="Chilled"><temp-range-parts>
			   <temp-range-part in-range="true" start-temp="1" end-temp="4"/></temp-range-parts></temp-range></temp-ranges>
			  <actions><action id="51" name="Chill now" type="QUICK_CHILL"><action-parameters>
			   <action-parameter id="62" key="minutes" value="20"/></action-parameters></action>
			   <action id="52" name="Stir" type="STIR"/></actions>
			  <schedules><schedule id="71" start-time="08:00" end-time="11:00" days="127"/>
			   <schedule id="73" start-time="18:00" end-time="19:00" days="2"/></schedules>
			 </form></forms>
			 <premises><premise id="100" name="Main St"/><premise id="102" name="Depot"/></premises>
			 <form-premises><form-premise form-id="1" premise-id="100"/><form-premise form-id="1" premise-id="102"/></form-premises>
			 <user-premises><user-premise username="user1" premise-id="100"/><user-premise username="user1" premise-id="102"/></user-premises>
			 <schedule-premises><schedule-premise schedule-id="73" premise-id="100"/></schedule-premises>
			</fsm-configuration>""";

	/**
	 * A singleton shared by both tests; each setUp resets AppState and opens the database before
	 * syncing.
	 */
	private final SynchronizePortalServiceImpl service = SynchronizePortalServiceImpl.INSTANCE;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		DatabaseServiceImpl.INSTANCE.openDatabase(RuntimeEnvironment.getApplication());
		// The username matches the user-premise rows of both configurations.
		AppState.setCurrentUser(new UserSummary(1L, "user1", "Alice", "Martin", "METRIC", true));
		// FIRST must be stored before SECOND, so the second sync has rows to update and remove.
		service.syncConfigResults(parse(FIRST));
		service.syncConfigResults(parse(SECOND));
	}

	@After
	public void tearDown() throws Exception {
		AppState.reset();
	}

	@Test
	public void formPartsAreUpdatedAddedAndRemoved() {
		// Form 2, absent from SECOND, remains; FIRST gave it no version, so it prints null.
		assertEquals("[1 Opening v2 2, 2 Spot null]", list(FormDaoImpl.INSTANCE.fetchAll(), f -> f.getId() + " " + f.getName() + " " + f.getVersionNumber()));
		// Item 11 (door) is gone, and the kept items carry SECOND's names.
		assertEquals("[fridge Fridge 2, notes Notes, state State]", list(ChecklistItemDaoImpl.INSTANCE.fetchByForm(1L), i -> i.getAlias() + " " + i.getName()));
		// Parameter 41 is updated in place, 42 is removed and 43 is added.
		assertEquals("[41 fine, 43 poor]", list(ChecklistItemParameterDaoImpl.INSTANCE.fetchByChecklistItem(13L), p -> p.getId() + " " + p.getStringValue()));
		// An item whose XML has no temperature items loses its stored one.
		assertNull(TemperatureItemDaoImpl.INSTANCE.fetchByChecklistItem(12L));
		assertEquals("[31 Chilled]", list(TemperatureRangeDaoImpl.INSTANCE.fetchByForm(1L), r -> r.getId() + " " + r.getName()));
		// Only SECOND's single 1-4 part remains; FIRST's open-ended part that pointed to action 51
		// is gone.
		assertEquals("[1 4 true]", list(TemperatureRangePartDaoImpl.INSTANCE.fetchByTemperatureRange(31L), p -> p.getStartTemperature().intValue() + " " + p.getEndTemperature().intValue() + " " + p.isInRange()));
		assertEquals("[51 Chill now, 52 Stir]", list(ActionDaoImpl.INSTANCE.fetchByForm(1L), a -> a.getId() + " " + a.getName()));
		// Parameter 61 is replaced by 62 rather than kept alongside it.
		assertEquals("[62 minutes 20]", list(ActionParameterDaoImpl.INSTANCE.fetchByAction(51L), p -> p.getId() + " " + p.getKey() + " " + p.getValue()));
		// Schedule 71 takes the new 11:00 end, 72 is removed and 73 is added.
		assertEquals("[71 11:00, 73 19:00]", list(ScheduleDaoImpl.INSTANCE.fetchByForm(1L), s -> s.getId() + " " + s.getEndTime()));
	}

	@Test
	public void premisesAndLinksFollowTheUsersPremises() {
		// Premises are renamed and added, never removed.
		assertEquals("[100 Main St, 101 Annex, 102 Depot]", list(PremiseDaoImpl.INSTANCE.fetchAll(), p -> p.getId() + " " + p.getName()));
		// User premise 101 is dropped because SECOND no longer lists it, and 102 is added.
		assertEquals("[100, 102]", list(UserPremiseDaoImpl.INSTANCE.fetchSummariesByUser("user1"), u -> String.valueOf(u.getPremiseId())));
		// A missing form link is dropped only at a premise the user still has: 1-101 stays.
		assertEquals("[1-100, 1-101, 1-102]", list(FormPremiseDaoImpl.INSTANCE.fetchAll(), l -> l.getFormId() + "-" + l.getPremiseId()));
		// So is a missing schedule link: 71-100 goes, 71-101 stays.
		assertEquals("[71-101, 73-100]", list(SchedulePremiseDaoImpl.INSTANCE.fetchAll(), l -> l.getScheduleId() + "-" + l.getPremiseId()));
		// A configuration with no user premises removes all of the user's.
		service.syncConfigResults(new FSMConfiguration());
		// An empty FSMConfiguration is applied like any other, emptying the user's premises.
		assertEquals("[]", list(UserPremiseDaoImpl.INSTANCE.fetchSummariesByUser("user1"), u -> String.valueOf(u.getPremiseId())));
	}

	private static FSMConfiguration parse(String xml) throws Exception {
		// Simple XML maps the element and attribute names onto FSMConfiguration.
		return new Persister().read(FSMConfiguration.class, xml);
	}

	private static <T> String list(List<T> items, Function<T, String> text) {
		// Sorting the strings rather than the rows gives a stable order; links read as 1-102,
		// 1-100 and 1-101 print as [1-100, 1-101, 1-102].
		return items.stream().map(text).sorted().collect(Collectors.toList()).toString();
	}
}
