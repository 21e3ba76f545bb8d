package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.FormItemSummary;

import java.util.List;

/**
 * Form item lookups, scoped by form plus a log or premise.
 */
public interface FormItemService {

    List<FormItemSummary> fetchItemListByForm(Long formId, Long procedureLogId);

    List<FormItemSummary> fetchInProgressSummariesByForm(Long formId, Long premiseId);

    /**
     * Returns a list even though only the last summary is named.
     */
    List<FormItemSummary> fetchLastSummaryByForm(Long formId);

}
