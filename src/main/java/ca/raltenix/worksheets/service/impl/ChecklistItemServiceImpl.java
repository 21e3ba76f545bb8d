/*
 * Looks up one checklist item by id and turns it into a summary that also carries the item's
 * parameter summaries, loaded through the parameter DAO. fetchSummary returns null when no item is
 * found for the id.
 */
package ca.raltenix.worksheets.service.impl;

import ca.raltenix.worksheets.dao.ChecklistItemDao;
import ca.raltenix.worksheets.dao.ChecklistItemDaoImpl;
import ca.raltenix.worksheets.dao.ChecklistItemParameterDao;
import ca.raltenix.worksheets.dao.ChecklistItemParameterDaoImpl;
import ca.raltenix.worksheets.domain.ChecklistItem;
import ca.raltenix.worksheets.dto.ChecklistItemParameterSummary;
import ca.raltenix.worksheets.dto.ChecklistItemSummary;
import ca.raltenix.worksheets.service.ChecklistItemService;

import java.util.List;

public enum ChecklistItemServiceImpl implements ChecklistItemService {
    INSTANCE;

    private ChecklistItemDao checklistItemDao = ChecklistItemDaoImpl.INSTANCE;
    private ChecklistItemParameterDao checklistItemParameterDao = ChecklistItemParameterDaoImpl.INSTANCE;

    @Override
    public ChecklistItemSummary fetchSummary(Long checklistItemId) {
        ChecklistItem checklistItem = this.checklistItemDao.fetch(checklistItemId);
        return buildSummary(checklistItem);
    }

    /**
     * The parameter query runs only for an item that exists, so a missing id costs a single lookup
     * and yields null rather than a summary with empty fields.
     */
    private ChecklistItemSummary buildSummary(ChecklistItem checklistItem) {
        ChecklistItemSummary checklistItemSummary = null;
        if (checklistItem != null) {
            List<ChecklistItemParameterSummary> checklistItemParameters = this.checklistItemParameterDao.fetchSummaryByChecklistItem(checklistItem.getId());
            // Fields are passed in the constructor's order, with the parameter list last.
            checklistItemSummary = new ChecklistItemSummary(checklistItem.getId(), checklistItem.getFormId(), checklistItem.getName(), checklistItem.getAlias(), checklistItem.getChecklistItemType(), checklistItem.getOrder(), checklistItemParameters);
        }
        return checklistItemSummary;
    }
}
