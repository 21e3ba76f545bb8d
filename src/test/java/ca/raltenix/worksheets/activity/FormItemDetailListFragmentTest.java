package ca.raltenix.worksheets.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dao.ProcedureLogDaoImpl;
import ca.raltenix.worksheets.domain.ProcedureLog;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.itemmanager.impl.ValueListItemManagerImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogEntryServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalStandIn;
import portal.PortalStandIn.XmlNode;

/**
 * Job 7 on the stand-in's checklist "Daily Kitchen Checks" (yes/no, temperature, value list, static
 * text, text box, image), opened from the drawer by the stand-in's user2 at premise 2.
 */
@RunWith(RobolectricTestRunner.class)
public class FormItemDetailListFragmentTest {

	private PortalStandIn portal;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// The portal is started first so the portal setting points at it before the app launches.
		portal = AppStart.startPortal();
		activity = AppStart.startWithUser();
	}

	@After
	public void tearDown() {
		portal.stop();
	}

	/** Each item type takes its answer, a form left half done resumes, Complete ends it, the next sync uploads it. */
	@Test
	public void fillResumeCompleteAndUpload() throws Exception {
		FormItemDetailListFragment form = open();
		// The header counts required items still open; the fresh form starts at two.
		assertEquals("2 items remaining", text(form, R.id.listHeaderText));
		RadioGroup checkbox = (RadioGroup) row(form, 0).findViewById(R.id.answers);
		checkbox.check(R.id.yes);
		// The checked Yes segment takes the good background.
		assertEquals(R.drawable.segmented_control_good, shadowOf(checkbox.getChildAt(0).getBackground()).getCreatedFromResId());
		// Lets the answer be saved and the header recount.
		AppStart.idle();
		assertEquals("1 item remaining", text(form, R.id.listHeaderText));

		// Complete is refused with a prompt while a required item is open.
		form.getView().findViewById(R.id.completeChecklist).performClick();
		assertEquals("Checklist Not Ready.", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogTitle)).getText());
		// Dismisses the refusal so the next steps start from the form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Leaving for Users and reopening rebuilds the form from the database, so the next checks
		// test the resumed log.
		AppStart.tapDrawer(activity, "Users");
		form = open();
		// "1" is the stored Yes.
		assertEquals("1", item(form, 0).getReading());
		assertEquals("1 item remaining", text(form, R.id.listHeaderText));

		// The value list's dialog offers its ITEM parameters with the DEFAULT_VALUE checked.
		row(form, 2).findViewById(R.id.selectedValue).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		RadioGroup values = (RadioGroup) dialog.findViewById(R.id.radioGroup);
		assertEquals("Good", ((TextView) values.findViewById(values.getCheckedRadioButtonId())).getText());
		// The second value; it is uploaded as DAMAGED (see the answers below).
		values.check(values.getChildAt(1).getId());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.idle();
		assertEquals("Damaged packaging", ((TextView) row(form, 2).findViewById(R.id.selectedValue)).getText());
		// Kept to check, once the form is completed, that its row can no longer be answered.
		FormItemSummary delivery = item(form, 2);

		// The static text takes no answer; its BOLD parameter styles it, and a plain text drawn
		// in the same row after it is plain.
		View staticText = row(form, 3);
		assertEquals(Typeface.BOLD, ((TextView) staticText.findViewById(R.id.name)).getTypeface().getStyle());
		// With the parameters cleared, the same row view is passed back as the view to reuse:
		// rebinding must reset the typeface, not keep the bold.
		item(form, 3).getChecklistItem().getParameters().clear();
		form.getListAdapter().getView(3, staticText, form.getListView());
		assertEquals(Typeface.NORMAL, ((TextView) staticText.findViewById(R.id.name)).getTypeface().getStyle());

		// Typed text is saved when the field loses focus.
		EditText notes = (EditText) row(form, 4).findViewById(R.id.value);
		notes.setText("Floor mopped");
		// Focus is not moved in the test, so the listener is called as a lost focus would call it.
		notes.getOnFocusChangeListener().onFocusChange(notes, false);
		AppStart.idle();
		assertEquals("Ready to Complete", text(form, R.id.listHeaderText));

		form.getView().findViewById(R.id.completeChecklist).performClick();
		AppStart.idle();
		assertEquals("Daily Kitchen Checks Completed", text(form, R.id.listHeaderText));
		// No in-progress log is left for form 1 at premise 2.
		assertNull(ProcedureLogServiceImpl.INSTANCE.fetchInProgressSummaryByFormAndPremise(1L, 2L, false));
		// Like the other rows, a completed form's value list takes no new answer.
		assertFalse(new ValueListItemManagerImpl().getListItemView(delivery, null, form.getListView(), form, 2)
				.findViewById(R.id.selectedValue).isEnabled());

		AppStart.tapDrawer(activity, "Synchronize");
		AppStart.closeSyncDialog();
		// The only log the portal received.
		XmlNode log = portal.logs().values().iterator().next();
		assertEquals("COMPLETE", log.attr("state"));
		List<String> answers = new ArrayList<String>();
		for (XmlNode entry : log.children()) {
			answers.add(entry.attr("checklist-item-id") + "=" + entry.children().get(0).attr("value"));
		}
		// Only answered items are sent, in item order; the value list sends its value's code, not
		// its label.
		assertEquals("[101=1, 103=DAMAGED, 105=Floor mopped]", answers.toString());
		// Uploaded and finished, the log is gone from the device.
		assertEquals(0, ProcedureLogDaoImpl.INSTANCE.fetchAll().size());
	}

	/** Abandon, offered once an answer is saved, ends the log as abandoned. */
	@Test
	public void abandon() throws Exception {
		FormItemDetailListFragment form = open();
		// Abandon stays hidden until an answer is saved.
		assertEquals(View.INVISIBLE, form.getView().findViewById(R.id.abandonIcon).getVisibility());
		((RadioGroup) row(form, 0).findViewById(R.id.answers)).check(R.id.no);
		AppStart.idle();

		form.getView().findViewById(R.id.abandonIcon).performClick();
		// Confirms the abandon prompt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.idle();
		assertNull(ProcedureLogServiceImpl.INSTANCE.fetchInProgressSummaryByFormAndPremise(1L, 2L, false));
		// The abandoned log stays on the device until a sync.
		ProcedureLog log = ProcedureLogDaoImpl.INSTANCE.fetchAll().get(0);
		assertEquals("ABANDONED", log.getStateType());
		assertEquals("Daily Kitchen Checks Completed", text(form, R.id.listHeaderText));
	}

	/** A photo's preview opens again once closed; leaving the text box for another row ends its editing. */
	@Test
	public void previewOpensAgainAndEditingEnds() throws Exception {
		FormItemDetailListFragment form = open();
		// The image is saved straight through the service so the thumbnail has something to open
		// without the camera.
		ProcedureLogEntryServiceImpl.INSTANCE.saveImage(item(form, 5), new byte[] {1}, System.currentTimeMillis(), "user2", 2L);
		View thumbnail = row(form, 5).findViewById(R.id.thumbnail);
		thumbnail.performClick();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// A second tap after dismissing must open a new preview.
		thumbnail.performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Position 4 is the text box; position 0 below is the yes/no row.
		form.getListView().performItemClick(null, 4, 4);
		assertTrue(form.isEdittingText());
		form.getListView().performItemClick(null, 0, 0);
		assertFalse(form.isEdittingText());
	}

	private FormItemDetailListFragment open() {
		AppStart.tapDrawer(activity, "Daily Kitchen Checks");
		return (FormItemDetailListFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The row of the item at this position, as the list shows it. */
	static View row(FormItemDetailListFragment form, int position) {
		ListView list = form.getListView();
		// A new row from the adapter with no view to reuse; changes to it do not reach the rows on
		// screen.
		return list.getAdapter().getView(position, null, list);
	}

	static FormItemSummary item(FormItemDetailListFragment form, int position) {
		return (FormItemSummary) form.getListAdapter().getItem(position);
	}

	static String text(FormItemDetailListFragment form, int viewId) {
		return ((TextView) form.getView().findViewById(viewId)).getText().toString();
	}
}
