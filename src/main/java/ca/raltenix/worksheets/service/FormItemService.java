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
     * The items of the form as recorded in its most recent procedure log.
     */
    List<FormItemSummary> fetchLastSummaryByForm(Long formId);

}
