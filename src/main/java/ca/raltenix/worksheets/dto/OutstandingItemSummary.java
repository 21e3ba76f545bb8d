/*
 * Row for an outstanding-items list: a styled description text, the time the item became
 * outstanding, and the form item and form it belongs to. The constructor sets every field, and the
 * getters return the same references without copying them.
 */
package ca.raltenix.worksheets.dto;

import android.text.SpannableStringBuilder;

import java.io.Serializable;

public class OutstandingItemSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    private SpannableStringBuilder description;
    private Long outstandingSinceDateMillis;
    private FormItemSummary formItemSummary;
    private FormSummaryFull formSummary;

    /**
     * The SpannableStringBuilder is kept as given, so later edits through getDescription change
     * this object's text.
     */
    public OutstandingItemSummary(SpannableStringBuilder description, Long outstandingSinceDateMillis, FormItemSummary formItemSummary, FormSummaryFull formSummary) {
        this.description = description;
        this.outstandingSinceDateMillis = outstandingSinceDateMillis;
        this.formItemSummary = formItemSummary;
        this.formSummary = formSummary;
    }

    public SpannableStringBuilder getDescription() {
        return description;
    }

    public Long getOutstandingSinceDateMillis() {
        return outstandingSinceDateMillis;
    }

    public FormItemSummary getFormItemSummary() {
        return formItemSummary;
    }

    public FormSummaryFull getFormSummary() {
        return formSummary;
    }
}
