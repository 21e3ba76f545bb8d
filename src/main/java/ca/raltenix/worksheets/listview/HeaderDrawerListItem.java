/*
 * Drawer entry that acts as a section header: it carries a title and collapse flags, reports the
 * HEADER drawer type and has no fragment to open.
 */
package ca.raltenix.worksheets.listview;

import ca.raltenix.worksheets.activity.ApplicationFragment;
import ca.raltenix.worksheets.enums.DrawerItemTypeEnum;
import ca.raltenix.worksheets.support.DrawerListItem;

public class HeaderDrawerListItem implements DrawerListItem {

	private String title;
	private boolean collapseable = false;
	private boolean collapsed = false;

	public HeaderDrawerListItem(String title) {
		// A header made from a title alone can neither collapse nor start collapsed.
		this(title, false, false);
	}
	
	public HeaderDrawerListItem(String title, boolean collapseable, boolean collapsed) {

		this.title = title;
		this.collapseable = collapseable;
		this.collapsed = collapsed;
	}

	@Override
	public String getTitle() {

		return title;
	}

	@Override
	public ApplicationFragment getApplicationFragment() {

		// Headers cannot have an application fragment, return null
		return null;
	}

	@Override
	public DrawerItemTypeEnum getDrawerItemType() {
	
		return DrawerItemTypeEnum.HEADER;
	}
	
	public boolean isCollapsed() {
		return collapsed;
	}

	/**
	 * Only the flag changes; DrawerListAdapter picks the matching icon the next time the header
	 * row is built.
	 */
	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}

	public boolean isCollapseable() {
		return collapseable;
	}

}
