/*
 * Builds FormItemSummary and RecordedItemValue objects directly and drives them through probe
 * captures and range checks. capturing creates a value with a mode's probe settings, turns on
 * capture mode and feeds PROBE reads in order. The assertions pin the stability counts, step
 * thresholds and capture limits of LOW, MEDIUM and HIGH. The range tests build parts from
 * BigDecimal bounds, where a null bound leaves that side open, and check the state and action that
 * checkTemperatureState gives at and around each bound.
 */
package ca.raltenix.worksheets.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.raltenix.worksheets.enums.ActionTypeEnum;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;
import ca.raltenix.worksheets.enums.ProbeModeEnum;
import ca.raltenix.worksheets.enums.TemperatureStateEnum;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules a temperature item's reading rests on: when probe captures count as stable, the capture
 * limit of each probe mode, and the state and action a range gives a reading.
 */
@RunWith(RobolectricTestRunner.class)
public class TemperatureRulesTest {

	/**
	 * A TEMPERATURE checklist item with the given range; null gives an item with no range, which
	 * is enough for the capture tests.
	 */
	private static FormItemSummary item(TemperatureRangeSummaryFull range) {
		ChecklistItemSummary checklistItem = new ChecklistItemSummary(1L, 1L, "Soup", null, "TEMPERATURE", 1, null);
		return new FormItemSummary(1L, "Soup", 1L, null, 1L, 1L, range, checklistItem, null, null, null, null, null, null, null, 1, true);
	}

	private static RecordedItemValue capturing(ProbeModeEnum mode, double... reads) {
		// Capture mode is turned on before any read, so every read in reads counts as a capture.
		RecordedItemValue value = new RecordedItemValue(item(null), mode.getProbeSettings());
		value.enableCaptureMode();
		for (double read : reads) {
			value.captureTemperatureValue(read, ChecklistEntrySourceEnum.PROBE);
		}
		return value;
	}

	@Test
	public void stabilityNeedsEachModesCountOfSteadyCaptures() {
		// instant: the first capture is taken once capture starts, never before
		RecordedItemValue instant = new RecordedItemValue(item(null), ProbeModeEnum.INSTANT.getProbeSettings());
		assertTrue(instant.isInstantMode());
		assertFalse(instant.isReadingStable());
		instant.enableCaptureMode();
		assertTrue(instant.isReadingStable());

		// low: 3 captures, last step under 1.45
		assertFalse(capturing(ProbeModeEnum.LOW, 20.0, 20.5).isReadingStable());
		assertTrue(capturing(ProbeModeEnum.LOW, 20.0, 20.5, 21.0).isReadingStable());
		assertFalse(capturing(ProbeModeEnum.LOW, 20.0, 20.5, 22.0).isReadingStable());
		// medium: 4 captures, last step under 0.75, mean pair difference under 1.5
		assertTrue(capturing(ProbeModeEnum.MEDIUM, 20.0, 20.5, 21.0, 21.5).isReadingStable());
		// The last step of 21.8 - 21.0 = 0.8 is over 0.75.
		assertFalse(capturing(ProbeModeEnum.MEDIUM, 20.0, 20.5, 21.0, 21.8).isReadingStable());
		// The last step of 0.6 is under 0.75, so this run is rejected by the mean pair difference
		// limit.
		assertFalse(capturing(ProbeModeEnum.MEDIUM, 18.0, 19.5, 20.2, 20.8).isReadingStable());
		// The last step of 0.5 passes; the 2.0 swings earlier in the run fail the mean pair
		// difference limit.
		assertFalse(capturing(ProbeModeEnum.MEDIUM, 20.0, 22.0, 20.0, 20.5).isReadingStable());
		// high: 5 captures, last step under 0.5
		assertFalse(capturing(ProbeModeEnum.HIGH, 20.0, 20.2, 20.4, 20.6).isReadingStable());
		assertTrue(capturing(ProbeModeEnum.HIGH, 20.0, 20.2, 20.4, 20.6, 20.8).isReadingStable());

		// reads before capture starts only feed the delta; a finalized reading is never stable again
		RecordedItemValue value = new RecordedItemValue(item(null), ProbeModeEnum.LOW.getProbeSettings());
		// Outside capture mode, the first read has nothing before it, so there is no delta; the
		// second gives 23.0 - 20.0 = 3.0.
		value.captureTemperatureValue(20.0, ChecklistEntrySourceEnum.PROBE);
		assertNull(value.getLastDelta());
		value.captureTemperatureValue(23.0, ChecklistEntrySourceEnum.PROBE);
		assertEquals(3.0, value.getLastDelta(), 1e-9);
		// Three captures of 23.0 after capture starts meet LOW's count with a last step of 0.
		value.enableCaptureMode();
		for (int i = 0; i < 3; i++) {
			value.captureTemperatureValue(23.0, ChecklistEntrySourceEnum.PROBE);
		}
		assertTrue(value.isReadingStable());
		// The first finalizeReading stamps the entry date; a second call keeps that stamp.
		value.finalizeReading();
		Long stamped = value.getEntryDateMillis();
		assertFalse(value.isReadingStable());
		value.finalizeReading();
		assertEquals(stamped, value.getEntryDateMillis());
	}

	@Test
	public void unsteadyCapturesGiveUpAfterTheModesLimit() {
		for (ProbeModeEnum mode : new ProbeModeEnum[] { ProbeModeEnum.LOW, ProbeModeEnum.MEDIUM, ProbeModeEnum.HIGH }) {
			// With no reads, capturing returns a value that is already in capture mode.
			RecordedItemValue value = capturing(mode);
			for (int i = 0; i < mode.getProbeSettings().getMaxCaptureCount(); i++) {
				// Reads alternate 10.0 and 15.0, a step of 5.0 that no mode accepts, so none of
				// the maxCaptureCount captures is stable. hasExceededMaxCaptures turns true only
				// on the capture after that count.
				value.captureTemperatureValue(i % 2 == 0 ? 10.0 : 15.0, ChecklistEntrySourceEnum.PROBE);
				assertFalse(mode.name(), value.isReadingStable());
			}
			assertFalse(mode.name(), value.hasExceededMaxCaptures());
			value.captureTemperatureValue(10.0, ChecklistEntrySourceEnum.PROBE);
			assertTrue(mode.name(), value.hasExceededMaxCaptures());
		}
	}

	private static ActionSummaryFull action(long id, ActionTypeEnum type) {
		// The enum name doubles as the action's name.
		return new ActionSummaryFull(id, 1L, type.name(), type, null);
	}

	private static TemperatureRangePartSummaryFull part(String start, String end, boolean inRange, ActionSummaryFull action) {
		// A null bound string becomes a null BigDecimal, which leaves that side of the part open.
		return new TemperatureRangePartSummaryFull(null, 1L, start == null ? null : new BigDecimal(start),
				end == null ? null : new BigDecimal(end), inRange, action == null ? null : action.getId(), action);
	}

	private static void assertState(FormItemSummary item, double reading, TemperatureStateEnum state, ActionTypeEnum action) {
		TemperatureState result = item.checkTemperatureState(reading);
		assertEquals("state of " + reading, state, result.getState());
		assertEquals("action of " + reading, action, result.getAction() == null ? null : result.getAction().getActionType());
	}

	@Test
	public void rangePartsGiveTheStateAndAction() {
		// Fridge: below 2 is COLD with REMEASURE, 2 to 8 is GOOD with both ends included, and
		// above 8 is HOT. Of the two HOT parts, the one containing the reading gives the action:
		// QUICK_CHILL at 8.1 and DISCARD at 25.0.
		FormItemSummary closed = item(new TemperatureRangeSummaryFull(1L, 1L, "Fridge", Arrays.asList(
				part(null, "2", false, action(1, ActionTypeEnum.REMEASURE)),
				part("2", "8", true, null),
				part("8", "20", false, action(2, ActionTypeEnum.QUICK_CHILL)),
				part("20", null, false, action(3, ActionTypeEnum.DISCARD)))));
		assertState(closed, 1.9, TemperatureStateEnum.COLD, ActionTypeEnum.REMEASURE);
		assertState(closed, 2.0, TemperatureStateEnum.GOOD, null);
		assertState(closed, 8.0, TemperatureStateEnum.GOOD, null);
		assertState(closed, 8.1, TemperatureStateEnum.HOT, ActionTypeEnum.QUICK_CHILL);
		assertState(closed, 25.0, TemperatureStateEnum.HOT, ActionTypeEnum.DISCARD);
		// A null reading gives UNKNOWN.
		assertEquals(TemperatureStateEnum.UNKNOWN, closed.checkTemperatureState(null).getState());

		// open at the bottom the end is already hot; open at the top the start is still cold
		FormItemSummary below = item(new TemperatureRangeSummaryFull(2L, 1L, "Cold holding", Arrays.asList(
				part(null, "5", true, null), part("5", null, false, action(4, ActionTypeEnum.CHOICE)))));
		assertState(below, 4.9, TemperatureStateEnum.GOOD, null);
		// At 5.0 no action is given: the in-range part stops short of 5, and the CHOICE part only
		// takes readings above 5.
		assertState(below, 5.0, TemperatureStateEnum.HOT, null);
		assertState(below, 5.1, TemperatureStateEnum.HOT, ActionTypeEnum.CHOICE);
		FormItemSummary above = item(new TemperatureRangeSummaryFull(3L, 1L, "Hot holding", Arrays.asList(
				part("60", null, true, null), part(null, "60", false, action(5, ActionTypeEnum.QUICK_HEAT)))));
		// At 60.0 no action is given: the in-range part only takes readings above 60, and the
		// QUICK_HEAT part only takes 59.0 and other readings below 60.
		assertState(above, 60.0, TemperatureStateEnum.COLD, null);
		assertState(above, 59.0, TemperatureStateEnum.COLD, ActionTypeEnum.QUICK_HEAT);
		assertState(above, 61.0, TemperatureStateEnum.GOOD, null);

		// without an in-range part there is no state, but a containing part still gives its action
		FormItemSummary noGood = item(new TemperatureRangeSummaryFull(4L, 1L, "Any", Arrays.asList(
				part("0", "100", false, action(6, ActionTypeEnum.STIR)))));
		// The STIR part covers 0 to 100 but is not in range, and with no in-range part the state
		// stays UNKNOWN.
		assertState(noGood, 50.0, TemperatureStateEnum.UNKNOWN, ActionTypeEnum.STIR);
	}
}
