/*
 * Contract for forms: fetch, save and delete by id, list all forms or their summaries, find by
 * name, and list summaries by username or by username and premise id.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.Form;
import ca.raltenix.worksheets.dto.FormSummary;

import java.util.List;

public interface FormDao {

	Form fetch(Long formId);

	FormSummary findSummary(Long formId);
	
	List<Form> fetchAll();
	
	List<FormSummary> fetchAllSummaries();

	List<Form> findByName(String formName);

	Long save(Form form);
	
	int delete(Long formId);

	int deleteAll();

	List<FormSummary> fetchSummariesByUser(String username);

	List<FormSummary> fetchSummariesByUserAndPremise(String username, Long premiseId);

}
