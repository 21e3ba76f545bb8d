/*
 * Assembles a full view of a temperature range: its summary, its parts, and each part's action
 * resolved through ActionService. fetchSummary loads the range summary and hands it to buildFull,
 * which fetches the parts and wraps everything in TemperatureRangeSummaryFull. An id that finds no
 * range gives null.
 */
package ca.raltenix.worksheets.service.impl;

import ca.raltenix.worksheets.dao.TemperatureRangeDao;
import ca.raltenix.worksheets.dao.TemperatureRangeDaoImpl;
import ca.raltenix.worksheets.dao.TemperatureRangePartDao;
import ca.raltenix.worksheets.dao.TemperatureRangePartDaoImpl;
import ca.raltenix.worksheets.dto.ActionSummaryFull;
import ca.raltenix.worksheets.dto.TemperatureRangePartSummary;
import ca.raltenix.worksheets.dto.TemperatureRangePartSummaryFull;
import ca.raltenix.worksheets.dto.TemperatureRangeSummary;
import ca.raltenix.worksheets.dto.TemperatureRangeSummaryFull;
import ca.raltenix.worksheets.service.ActionService;
import ca.raltenix.worksheets.service.TemperatureRangeService;

import java.util.ArrayList;
import java.util.List;

public enum TemperatureRangeServiceImpl implements TemperatureRangeService {

	INSTANCE;
	
	private TemperatureRangeDao temperatureRangeDao;
	private TemperatureRangePartDao temperatureRangePartDao;
	private ActionService actionService;
	
	TemperatureRangeServiceImpl() {
		this.temperatureRangeDao = TemperatureRangeDaoImpl.INSTANCE;
		this.temperatureRangePartDao = TemperatureRangePartDaoImpl.INSTANCE;
		this.actionService = ActionServiceImpl.INSTANCE;
	}
	
	@Override
	public TemperatureRangeSummaryFull fetchSummary(Long id) {
		TemperatureRangeSummary temperatureRange = this.temperatureRangeDao.findSummary(id);
		return buildFull(temperatureRange);
	}

	private TemperatureRangeSummaryFull buildFull(TemperatureRangeSummary summary) {
		TemperatureRangeSummaryFull retValue = null;
		// A missing range returns null, and its parts are never queried.
		if (summary != null) {
			List<TemperatureRangePartSummary> parts = this.temperatureRangePartDao.fetchSummaryByTemperatureRange(summary.getId());
			List<TemperatureRangePartSummaryFull> partsFull = new ArrayList<TemperatureRangePartSummaryFull>();
			// Parts without an action are kept with a null action rather than dropped. So
			// partsFull has the same size and order as the DAO's part list.
			for (TemperatureRangePartSummary part : parts) {
				if (part.getActionId() != null) {
					// Each part that has an action costs one ActionService lookup. Whatever that
					// lookup returns, including null, is stored as the part's action.
					ActionSummaryFull action = this.actionService.fetchSummary(part.getActionId());
					partsFull.add(new TemperatureRangePartSummaryFull(part, action));
				} else {
					partsFull.add(new TemperatureRangePartSummaryFull(part, null));
				}
			}
			retValue = new TemperatureRangeSummaryFull(summary, partsFull);
		}
		return retValue;
	}
	
}
