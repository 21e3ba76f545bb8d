/*
 * Drawer entry titled Synchronize that creates a new UserLoginFragment each time one is requested
 * and reports the SYNC drawer type.
 */
package ca.raltenix.worksheets.listview;

import ca.raltenix.worksheets.activity.ApplicationFragment;
import ca.raltenix.worksheets.activity.UserLoginFragment;
import ca.raltenix.worksheets.enums.DrawerItemTypeEnum;
import ca.raltenix.worksheets.support.DrawerListItem;

public class SyncDrawerListItem implements DrawerListItem {

	@Override
	public String getTitle() {
		return "Synchronize";
	}

	@Override
	public ApplicationFragment getApplicationFragment() {
		return new UserLoginFragment();
	}

	@Override
	public DrawerItemTypeEnum getDrawerItemType() {
		return DrawerItemTypeEnum.SYNC;
	}

}
