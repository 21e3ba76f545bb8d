/*
 * Thin layer over the premise DAO singleton: each method passes its arguments straight through and
 * returns the DAO's result, with no validation, caching or transaction of its own.
 */
package ca.raltenix.worksheets.service.impl;

import ca.raltenix.worksheets.dao.PremiseDao;
import ca.raltenix.worksheets.dao.PremiseDaoImpl;
import ca.raltenix.worksheets.dto.PremiseSummary;
import ca.raltenix.worksheets.service.PremiseService;

import java.util.List;

/**
 * Implementation of high-level service interface for premises.
 * 
 */
public enum PremiseServiceImpl implements PremiseService {
	
	INSTANCE;
	
	
	// DEPENDENCIES
	// ============
	
	/** DAO to perform premise-specific queries */
	private PremiseDao premiseDao = PremiseDaoImpl.INSTANCE;
	
	
	// IMPLEMENTATION
	// ==============

	@Override
	public List<PremiseSummary> fetchSummariesByUserAndForm(String username,
			Long formId) {
		return premiseDao.fetchSummariesByUserAndForm(username, formId);
	}

	@Override
	public PremiseSummary find(Long id) {
		// Delegates to findSummary, so callers receive a summary DTO, not an entity.
		return premiseDao.findSummary(id);
	}

	@Override
	public PremiseSummary findWithRequiredUser(Long id) {
		return premiseDao.findWithRequiredUser(id);
	}

	@Override
	public List<PremiseSummary> fetchSummariesByUser(String username) {
		// An unknown username simply yields whatever the DAO query returns for it.
		return premiseDao.fetchSummariesByUser(username);
	}
}
