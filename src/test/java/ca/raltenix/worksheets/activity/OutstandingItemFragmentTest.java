package ca.raltenix.worksheets.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.raltenix.worksheets.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class OutstandingItemFragmentTest {

	private PortalStandIn portal;

	@Before
	public void setUp() throws Exception {
		portal = AppStart.startPortal();
	}

	@After
	public void tearDown() {
		portal.stop();
	}

	/** Job 11: a form left half done is listed by what it still needs; its row opens the form at that item. */
	@Test
	public void outstandingItemOpensFormAtIt() throws Exception {
		MainActivity activity = AppStart.startWithUser();
		AppStart.tapDrawer(activity, "Daily Kitchen Checks");
		FormItemDetailListFragment form = (FormItemDetailListFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
		((RadioGroup) FormItemDetailListFragmentTest.row(form, 0).findViewById(R.id.answers)).check(R.id.yes);
		// With the yes/no item answered, only the value list at position 2 (checklist item 103) is
		// still required, so the list has one row.
		AppStart.idle();
		form.getView().findViewById(R.id.userIconSmall).performClick();
		AppStart.idle();

		AppStart.tapDrawer(activity, "Outstanding Items");
		ListFragment outstanding = (ListFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals("1 Outstanding Item", ((TextView) outstanding.getView().findViewById(R.id.listHeaderText)).getText().toString());
		ListView rows = outstanding.getListView();
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Delivery condition in Daily Kitchen Checks needs to be answered.",
				((TextView) row.findViewById(R.id.description)).getText().toString());

		// The row's tap puts a new form fragment in the content frame, so the form is looked up
		// again.
		rows.performItemClick(row, 0, 0);
		AppStart.idle();
		form = (FormItemDetailListFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
		// The form is opened with the outstanding item's id, and the row holding it, position 2,
		// is selected.
		assertEquals(103L, form.getArguments().getLong(FormItemDetailListFragment.CHECKLIST_ITEM_ID));
		assertTrue(FormItemDetailListFragmentTest.item(form, 2).isSelected());
	}
}
