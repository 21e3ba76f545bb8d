/*
 * Enum singleton that builds an ActionSummaryFull by fetching an action through ActionDao and then
 * its parameters through ActionParameterDao. fetchSummary checks for a null id and buildFull
 * checks for a missing action, so either case returns null without calling the next DAO.
 */
package ca.raltenix.worksheets.service.impl;

import ca.raltenix.worksheets.dao.ActionDao;
import ca.raltenix.worksheets.dao.ActionDaoImpl;
import ca.raltenix.worksheets.dao.ActionParameterDao;
import ca.raltenix.worksheets.dao.ActionParameterDaoImpl;
import ca.raltenix.worksheets.dto.ActionParameterSummary;
import ca.raltenix.worksheets.dto.ActionSummary;
import ca.raltenix.worksheets.dto.ActionSummaryFull;
import ca.raltenix.worksheets.service.ActionService;

import java.util.List;

public enum ActionServiceImpl implements ActionService {

    INSTANCE;

    /**
     * Each DAO field is taken from that DAO's own enum singleton when INSTANCE is created.
     */
    private ActionDao actionDao = ActionDaoImpl.INSTANCE;

    private ActionParameterDao actionParameterDao = ActionParameterDaoImpl.INSTANCE;

    @Override
    public ActionSummaryFull fetchSummary(final Long id) {
        ActionSummaryFull actionSummaryFull = null;
        if (id != null) {
            final ActionSummary actionSummary = actionDao.fetchSummary(id);
            actionSummaryFull = buildFull(actionSummary);
        }
        return actionSummaryFull;
    }

    /**
     * Build a full summary of the given action summary
     */
    private ActionSummaryFull buildFull(ActionSummary actionSummary) {
        ActionSummaryFull actionSummaryFull = null;
        if (actionSummary != null) {
            final List<ActionParameterSummary> parameterSummaries = actionParameterDao.fetchSummaryByAction(actionSummary.getId());
            // Pairs the fetched action with the parameter list exactly as the DAO returned it.
            actionSummaryFull = new ActionSummaryFull(actionSummary, parameterSummaries);
        }
        return actionSummaryFull;
    }

}
