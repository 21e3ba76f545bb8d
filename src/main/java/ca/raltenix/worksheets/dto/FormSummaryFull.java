/*
 * Extends the basic form summary with progress and schedule data, and doubles as a
 * navigation-drawer entry that opens the form's item list. The entry's title is the form name. The
 * fragment it opens gets the form id in a Bundle under FormItemDetailListFragment.FORM_ID.
 * getFormToDoCount combines the form type, the in-progress flag and the incomplete count into a
 * badge number.
 */
package ca.raltenix.worksheets.dto;

import android.os.Bundle;

import ca.raltenix.worksheets.activity.ApplicationFragment;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.enums.DrawerItemTypeEnum;
import ca.raltenix.worksheets.enums.FormTypeEnum;
import ca.raltenix.worksheets.support.DrawerListItem;

import java.io.Serializable;

public class FormSummaryFull extends FormSummary implements DrawerListItem, Serializable {

    private static final long serialVersionUID = 8683659886090868629L;

    private boolean inProgress;
    private Integer incompleteCount;
    private Long startDateMillis;
    private Long endDateMillis;
    private FormScheduleStatus formScheduleStatus;

    /**
     * Copies id, version, name and type out of an existing summary and delegates to the full
     * constructor.
     */
    public FormSummaryFull(FormSummary summary, boolean inProgress, Integer incompleteCount,
                           Long startDateMillis, Long endDateMillis, FormScheduleStatus formScheduleStatus) {
        this(summary.getId(), summary.getVersionNumber(), summary.getName(), summary.getType(), inProgress,
                incompleteCount, startDateMillis, endDateMillis, formScheduleStatus);
    }

    public FormSummaryFull(Long id, Integer versionNumber, String name, String type, boolean inProgress,
                           Integer incompleteCount, Long startDateMillis, Long endDateMillis, FormScheduleStatus formScheduleStatus) {
        super(id, versionNumber, name, type);
        this.inProgress = inProgress;
        // A null count becomes 0, so the comparison in getFormToDoCount can unbox it without
        // failing.
        this.incompleteCount = incompleteCount == null ? 0 : incompleteCount;
        this.startDateMillis = startDateMillis;
        this.endDateMillis = endDateMillis;
        this.formScheduleStatus = formScheduleStatus;
    }

    public Integer getRequiredIncompleteCount() {
        return incompleteCount;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    /**
     * putLong takes a primitive, so getId() is unboxed and must not be null.
     */
    private Bundle getArguments() {
        Bundle arguments = new Bundle();
        arguments.putLong(FormItemDetailListFragment.FORM_ID, getId());
        return arguments;
    }

    @Override
    public ApplicationFragment getApplicationFragment() {
        // Each call builds a new fragment carrying this form's id.
        FormItemDetailListFragment fragment = new FormItemDetailListFragment();
        fragment.setArguments(getArguments());
        return fragment;
    }

    @Override
    public DrawerItemTypeEnum getDrawerItemType() {
        return DrawerItemTypeEnum.PROCEDURE;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * For SPOT_CHECK forms, returns 1 while the form is in progress and 0 otherwise, ignoring the
     * incomplete count. For other types, returns the incomplete count when it is positive, else 1
     * if in progress, else 0. For example, a count of 3 gives 3, and a count of 0 on an
     * in-progress form gives 1.
     */
    public int getFormToDoCount() {
        int retValue = 0;

        FormTypeEnum formType = getFormTypeEnum();
        switch (formType) {
            case SPOT_CHECK:
                if (inProgress) {
                    retValue = 1;
                }
                break;

            default:
                if (incompleteCount > 0) {
                    retValue = incompleteCount;
                } else if (inProgress) {
                    retValue = 1;
                }
                break;
        }
        return retValue;
    }

    public Long getStartDateMillis() {
        return startDateMillis;
    }

    public Long getEndDateMillis() {
        return endDateMillis;
    }

    public FormScheduleStatus getFormScheduleStatus() {
        return formScheduleStatus;
    }

}
