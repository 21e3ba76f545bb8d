package ca.raltenix.worksheets.support;

import ca.raltenix.worksheets.enums.DrawerItemLocationEnum;

/**
 * A drawer entry together with the section it is listed in, so one item can appear in several
 * sections.
 */
public class DrawerListItemContainer {

	private DrawerListItem item;
	private DrawerItemLocationEnum itemLocation;

	/**
	 * Neither argument is checked, and the same item may be wrapped once for each section it
	 * appears in.
	 */
	public DrawerListItemContainer(DrawerListItem item, DrawerItemLocationEnum itemLocation) {
		this.item = item;
		this.itemLocation = itemLocation;
	}

	public DrawerListItem getItem() {
		return item;
	}

	public DrawerItemLocationEnum getItemLocation() {
		return itemLocation;
	}

}
