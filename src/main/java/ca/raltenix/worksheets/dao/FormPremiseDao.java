/*
 * Declares the lookups, saves and deletes for the links between forms and premises. A link can be
 * read as a full FormPremise or as a FormPremiseSummary, by its own id, by a form and premise
 * pair, or by one side of the link.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.FormPremise;
import ca.raltenix.worksheets.dto.FormPremiseSummary;

import java.util.List;

public interface FormPremiseDao {

    public abstract FormPremise fetch(Long id);

    public abstract FormPremiseSummary findSummary(Long id);

    /**
     * The enum implementation returns null when either id is null.
     */
    public abstract FormPremise fetch(Long formId, Long premiseId);

    public abstract Long save(FormPremise formPremise);

    public abstract List<FormPremiseSummary> fetchAllSummaries();

    public abstract int delete(Long id);

    public abstract int deleteAll();

    public abstract List<FormPremise> fetchAll();

    public abstract List<FormPremiseSummary> fetchSummariesByPremise(Long premise_id);

    public abstract List<FormPremiseSummary> fetchSummariesByForm(Long form_id);


}
