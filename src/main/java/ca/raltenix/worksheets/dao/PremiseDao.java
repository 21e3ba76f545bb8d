/*
 * Declares the reads, saves and deletes for premises, returned as full Premise objects or as
 * PremiseSummary rows. Lists can be filtered by user name or by user and form, and the name lookup
 * can return more than one premise.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.Premise;
import ca.raltenix.worksheets.dto.PremiseSummary;

import java.util.List;

public interface PremiseDao {

    public abstract Premise fetch(Long id);

    /**
     * Returns the premise only when at least one user is linked to it.
     */
    public abstract PremiseSummary findWithRequiredUser(Long premise_id);

    public abstract PremiseSummary findSummary(Long premise_id);

    public abstract Long save(Premise premise);

    public abstract List<PremiseSummary> fetchAllSummaries();

    public abstract List<PremiseSummary> fetchSummariesByUser(String user_name);

    public abstract List<Premise> findByName(String name);

    public abstract int delete(Long premise_id);

    public abstract int deleteAll();

    public abstract List<Premise> fetchAll();

    public abstract List<PremiseSummary> fetchSummariesByUserAndForm(String user_name, Long form_id);


}
