package ca.raltenix.worksheets.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import ca.raltenix.worksheets.activity.AppStart;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;
import ca.raltenix.worksheets.service.impl.FormItemServiceImpl;
import ca.raltenix.worksheets.service.impl.ItemManagerServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogEntryServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The counts over the stand-in's checklist: yes/no (required), temperature, value list (required),
 * static text (not completeable), text box and image.
 */
@RunWith(RobolectricTestRunner.class)
public class FormInfoUtilsTest {

	@Test
	public void counts() throws Exception {
		// Loads the checklist configuration the counts below run on.
		AppStart.configuration();
		ItemManagerServiceImpl.INSTANCE.initWithActivity(Robolectric.buildActivity(Activity.class).get());
		List<FormItemSummary> items = FormItemServiceImpl.INSTANCE.fetchItemListByForm(1L, null);
		// In the order listed at counts(): the two required items are incomplete and outstanding.
		// Five items have no value, since the static text is not counted. The first incomplete
		// item is at index 0.
		assertEquals("[2, 2, 5, 0, 0]", counts(items));

		long now = System.currentTimeMillis();
		// Answers the two required items: yes/no, then the value list.
		ProcedureLogEntryServiceImpl.INSTANCE.saveChecklistAnswer(items.get(0), "1", now, "user2", 2L);
		ProcedureLogEntryServiceImpl.INSTANCE.saveChecklistAnswer(items.get(2), "GOOD", now, "user2", 2L);
		items = FormItemServiceImpl.INSTANCE.fetchInProgressSummariesByForm(1L, 2L);
		assertEquals("[0, 0, 3, 2, 1]", counts(items));

		// An optional temperature below its range (remeasure action) is outstanding again.
		ProcedureLogEntryServiceImpl.INSTANCE.saveTemperatureReading(items.get(1), -1.0, 403L, null, null, null,
				ChecklistEntrySourceEnum.DEFAULT, now, "user2", 2L);
		items = FormItemServiceImpl.INSTANCE.fetchInProgressSummariesByForm(1L, 2L);
		assertEquals("[1, 1, 3, 3, 1]", counts(items));

		// With no outstanding item at all, getIncompleteCount reports one; so does an empty list.
		List<FormItemSummary> optional = new ArrayList<FormItemSummary>(items.subList(3, 6));
		assertEquals("[1, 0, 2, 0, 1]", counts(optional));
		// An empty list gives −1 as the first incomplete index.
		assertEquals("[1, 0, 0, 0, -1]", counts(new ArrayList<FormItemSummary>()));
	}

	/** getIncompleteCount, getTrueOutstandingCount, getNoValueCount, getValueCount, getFirstIncompleteIndex. */
	private static String counts(List<FormItemSummary> items) {
		return "[" + FormInfoUtils.getIncompleteCount(items) + ", " + FormInfoUtils.getTrueOutstandingCount(items) + ", "
				+ FormInfoUtils.getNoValueCount(items) + ", " + FormInfoUtils.getValueCount(items) + ", "
				+ FormInfoUtils.getFirstIncompleteIndex(items) + "]";
	}
}
