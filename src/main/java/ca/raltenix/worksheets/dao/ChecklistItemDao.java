/*
 * Declares the persistence operations for checklist items: save, fetch with or without parameters,
 * lookups by name, by alias within a form, or by form, and deletes.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.ChecklistItem;

import java.util.List;

public interface ChecklistItemDao {

    Long save(ChecklistItem checklistItem);

    ChecklistItem fetch(Long id);

    ChecklistItem fetchWithParameters(Long id);

    List<ChecklistItem> findByName(String name);

    ChecklistItem findByAliasAndForm(String alias, Long formId);

    int delete(Long id);

    List<ChecklistItem> fetchAll();

    List<ChecklistItem> fetchByForm(Long formId);

    int deleteAll();

}
