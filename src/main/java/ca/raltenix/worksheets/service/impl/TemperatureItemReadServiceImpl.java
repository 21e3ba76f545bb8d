/*
 * Turns the stored temperature reads for one temperature item within one procedure log into
 * summary DTOs. fetchSummary loads the read together with its values and wraps it, returning null
 * when there is no log id or no read. fetchReadValues loads the individual values and maps them
 * through buildReadValueSummaries, returning an empty list when there is no log id.
 */
package ca.raltenix.worksheets.service.impl;

import ca.raltenix.worksheets.dao.TemperatureItemReadDao;
import ca.raltenix.worksheets.dao.TemperatureItemReadDaoImpl;
import ca.raltenix.worksheets.dao.TemperatureReadValueDao;
import ca.raltenix.worksheets.dao.TemperatureReadValueDaoImpl;
import ca.raltenix.worksheets.domain.TemperatureItemRead;
import ca.raltenix.worksheets.domain.TemperatureReadValue;
import ca.raltenix.worksheets.dto.TemperatureItemReadSummary;
import ca.raltenix.worksheets.dto.TemperatureReadValueSummary;
import ca.raltenix.worksheets.service.TemperatureItemReadService;

import java.util.ArrayList;
import java.util.List;

public enum TemperatureItemReadServiceImpl implements TemperatureItemReadService {

	INSTANCE;
	
	private static final String LOG = "TemperatureItemReadServiceImpl";

	private TemperatureItemReadDao temperatureItemReadDao;
	private TemperatureReadValueDao temperatureReadValueDao;
	
	TemperatureItemReadServiceImpl() {
		this.temperatureItemReadDao = TemperatureItemReadDaoImpl.INSTANCE;
		this.temperatureReadValueDao = TemperatureReadValueDaoImpl.INSTANCE;
	}
	
	@Override
	public TemperatureItemReadSummary fetchSummary(Long temperatureItemId,
			Long procedureLogId) {
		TemperatureItemReadSummary retValue = null;
		// A null procedureLogId returns null without querying the DAO.
		if (procedureLogId != null) {
			// A null temperatureItemId is passed to the DAO unchecked.
			TemperatureItemRead temperatureItemRead = this.temperatureItemReadDao.fetchWithTemperatureValuesByTemperatureItemAndProcedureLog(temperatureItemId, procedureLogId);
			if (temperatureItemRead != null) {
				retValue = new TemperatureItemReadSummary(temperatureItemRead);
			}
		}
		return retValue;
	}

	@Override
	public List<TemperatureReadValueSummary> fetchReadValues(
			Long temperatureItemId, Long procedureLogId) {
		List<TemperatureReadValueSummary> retValue;
		// Without a log id, callers get an empty mutable list rather than null, so they can
		// iterate without a check.
		if (procedureLogId != null) {
			List<TemperatureReadValue> readValues = this.temperatureReadValueDao.fetchByTemperatureItemAndProcedureLog(temperatureItemId, procedureLogId);
			retValue = buildReadValueSummaries(readValues);
		} else {
			retValue = new ArrayList<TemperatureReadValueSummary>();
		}
		return retValue;
	}
	
	/**
	 * Produces one summary per value, in the order the DAO returned them. A null list from the DAO
	 * would throw in the for-each loop.
	 */
	private List<TemperatureReadValueSummary> buildReadValueSummaries(List<TemperatureReadValue> readValues) {
		List<TemperatureReadValueSummary> retValue = new ArrayList<TemperatureReadValueSummary>();
		for (TemperatureReadValue readValue : readValues) {
			retValue.add(new TemperatureReadValueSummary(readValue));
		}
		return retValue;
	}

}
