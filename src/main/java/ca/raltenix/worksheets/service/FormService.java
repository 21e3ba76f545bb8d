package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.FormSummary;
import ca.raltenix.worksheets.dto.FormSummaryFull;

import java.util.List;

/**
 * Form lookups for a user, a premise or an id.
 */
public interface FormService {

    /**
     * Fetch a list of forms (worksheets) for a given user and premise
     */
    List<FormSummaryFull> fetchSummariesByUserAndPremise(String username, Long premiseId);

    /**
     * Simple fetch on id
     */
    FormSummary fetch(Long id);

}
