/*
 * Navigation-drawer entry for the outstanding-items screen, carrying the count given at
 * construction. It reports a fixed title, the OUTSTANDING drawer type, and a fragment to open.
 */
package ca.raltenix.worksheets.dto;

import ca.raltenix.worksheets.activity.ApplicationFragment;
import ca.raltenix.worksheets.activity.OutstandingItemFragment;
import ca.raltenix.worksheets.enums.DrawerItemTypeEnum;
import ca.raltenix.worksheets.support.DrawerListItem;

import java.io.Serializable;

public class OutstandingSummary implements DrawerListItem, Serializable {

    private static final long serialVersionUID = 1L;

    private int outstandingCount;

    public OutstandingSummary(int outstandingCount) {
        this.outstandingCount = outstandingCount;
    }

    @Override
    public String getTitle() {
        return "Outstanding Items";
    }

    @Override
    public ApplicationFragment getApplicationFragment() {
        // Each call returns a new fragment; this entry keeps no reference to it.
        return new OutstandingItemFragment();
    }

    @Override
    public DrawerItemTypeEnum getDrawerItemType() {
        return DrawerItemTypeEnum.OUTSTANDING;
    }

    public int getOutstandingCount() {
        return this.outstandingCount;
    }

}
