package ca.raltenix.worksheets.support;

import ca.raltenix.worksheets.activity.ApplicationFragment;
import ca.raltenix.worksheets.enums.DrawerItemTypeEnum;

/**
 * An entry of the navigation drawer: its title, the screen it opens and its row type.
 */
public interface DrawerListItem {

	String getTitle();

	/**
	 * A new fragment for the entry's screen; null for entries that open none, such as headers.
	 */
	ApplicationFragment getApplicationFragment();

	/**
	 * The kind of drawer row this entry is shown as.
	 */
	DrawerItemTypeEnum getDrawerItemType();

}
