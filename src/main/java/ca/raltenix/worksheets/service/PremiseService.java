package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.PremiseSummary;

import java.util.List;

/**
 * Premise lookups, either by id or narrowed to what a user may see.
 */
public interface PremiseService {

    /**
     * Fetch a list of all premises which this user is able to see...
     */
    List<PremiseSummary> fetchSummariesByUser(String username);

    /**
     * Fetch a list of premises which this user is able to access
     * for a particular form (procedure)
     */
    List<PremiseSummary> fetchSummariesByUserAndForm(String username, Long formId);

    /**
     * Search for a premise with a given id
     */
    PremiseSummary find(final Long id);

    /**
     * Find with reference to the current user, to confirm access
     */
    PremiseSummary findWithRequiredUser(final Long id);

}
