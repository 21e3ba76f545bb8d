/*
 * Records answers to form items as entries of the in-progress procedure log for a form and
 * premise. Each public save first resolves that log, then, inside one transaction callback,
 * upserts the single entry for that log and checklist item and attaches a temperature read value,
 * a checklist state string or an image. A new entry gets an instance id made of "PLE-" plus a
 * random UUID; an existing entry has its date and username overwritten instead. Deletion removes
 * an entry's checklist states and then the entry itself, and only acts on a log that is already in
 * progress.
 */
package ca.raltenix.worksheets.service.impl;

import ca.raltenix.worksheets.dao.ChecklistItemStateDao;
import ca.raltenix.worksheets.dao.ChecklistItemStateDaoImpl;
import ca.raltenix.worksheets.dao.ProcedureLogEntryDao;
import ca.raltenix.worksheets.dao.ProcedureLogEntryDaoImpl;
import ca.raltenix.worksheets.dao.TemperatureItemReadDao;
import ca.raltenix.worksheets.dao.TemperatureItemReadDaoImpl;
import ca.raltenix.worksheets.dao.TemperatureReadValueDao;
import ca.raltenix.worksheets.dao.TemperatureReadValueDaoImpl;
import ca.raltenix.worksheets.domain.ChecklistItemState;
import ca.raltenix.worksheets.domain.Image;
import ca.raltenix.worksheets.domain.ProcedureLogEntry;
import ca.raltenix.worksheets.domain.TemperatureItemRead;
import ca.raltenix.worksheets.domain.TemperatureReadValue;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.ProcedureLogEntrySummary;
import ca.raltenix.worksheets.dto.ProcedureLogSummary;
import ca.raltenix.worksheets.enums.ChecklistEntrySourceEnum;
import ca.raltenix.worksheets.enums.TemperatureStateEnum;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.ImageService;
import ca.raltenix.worksheets.service.ProcedureLogEntryService;
import ca.raltenix.worksheets.service.ProcedureLogService;
import ca.raltenix.worksheets.util.TransactionCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Implementation of high-level service interface for {@link ProcedureLogEntry}s.
 * 
 */
public enum ProcedureLogEntryServiceImpl implements ProcedureLogEntryService {
	
	INSTANCE;
	
	private final static String LOG = "ProcedureLogServiceImpl";

	/**
	 * New entry instance ids look like "PLE-" followed by a random UUID string; that id is later
	 * handed to the image service together with the log's instance id.
	 */
	private final static String INSTANCE_PREFIX = "PLE-";
	
	
	// DEPENDENCIES
	// ============
	
	/** Database abstraction helper service */
	private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;

	/** Accompanying log service */
	private ProcedureLogService procedureLogService = ProcedureLogServiceImpl.INSTANCE;

	/** DAO to perform extended queries on the entity object/db model */
	private ProcedureLogEntryDao procedureLogEntryDao = ProcedureLogEntryDaoImpl.INSTANCE;

	/** DAO to perform extended queries on the entity object/db model */
	private TemperatureItemReadDao temperatureItemReadDao = TemperatureItemReadDaoImpl.INSTANCE;
	
	/** DAO to perform extended queries upon the entity object/db model */
	private TemperatureReadValueDao temperatureReadValueDao = TemperatureReadValueDaoImpl.INSTANCE;
	
	/** DAO to perform extended queries upon the entity object/db model */
	private ChecklistItemStateDao checklistItemStateDao = ChecklistItemStateDaoImpl.INSTANCE;

	/** For image related operations */
	private ImageService imageService = ImageServiceImpl.INSTANCE;
	
	// IMPLEMENTATION
	// ==============

	@Override
	public List<ProcedureLogEntrySummary> fetchProcedureLogEntries(Long procedureLogId) {
		// Summaries keep the DAO's order; an empty DAO list gives an empty result.
		List<ProcedureLogEntry> entries = procedureLogEntryDao.fetchByProcedureLog(procedureLogId);
		List<ProcedureLogEntrySummary> result = new ArrayList<ProcedureLogEntrySummary>();
		for (ProcedureLogEntry e : entries) { 
			result.add(buildSummary(e));
		}
		return result;
	}
	
	/**
	 * Builds a summary DTO for the given {@link ProcedureLogEntry}; does not fail on null value.
	 */
	private ProcedureLogEntrySummary buildSummary(ProcedureLogEntry e) {
		// A null entry maps to a null summary instead of throwing.
		return e == null ?
			null :
			new ProcedureLogEntrySummary(
				e.getId(),
				e.getProcedureLogId(),
				e.getChecklistItemId(),
				e.getEntryDateMillis(),
				e.getUsername()
			);
	}

	/**
	 * Record given temperature reading and temperature value.
	 */
	private void saveTemperatureReading( 
		final Long procedureLogId, 
		final Long temperatureItemId, 
		final Long checklistItemId,
		final Double temperature,
		final Long actionId,
		final Long actionParameterId,
		final String skipReason,
		final String note,
		final ChecklistEntrySourceEnum source,
		final boolean inRange,
		final long readingDateMillis,
		final String username,
		final Long premiseId) {
		
		// The lookup and all three saves run as one callback under
		// databaseService.doInTransaction, so they share a transaction.
		databaseService.doInTransaction(new TransactionCallback<Void>() {

			@Override
			public Void doInTransaction() {
				
				// The entry is fetched with its children so that its existing temperature reads
				// and checklist states can be reused below.
				ProcedureLogEntry procedureLogEntry = procedureLogEntryDao.fetchWithChildrenByProcedureLogAndChecklistItem(procedureLogId, checklistItemId);
				if (procedureLogEntry == null) {
					UUID instanceId = UUID.randomUUID();
					procedureLogEntry = new ProcedureLogEntry(null, procedureLogId, checklistItemId, INSTANCE_PREFIX + instanceId.toString(), readingDateMillis, username);
				}
				else {
					procedureLogEntry.setEntryDateMillis(readingDateMillis);
					procedureLogEntry.setUsername(username);
				}
				
				// The entry is saved in both cases: a new one needs an id, and an existing one
				// needs its updated date and username stored; the returned id becomes the parent
				// of any new read.
				Long procedureLogEntryId = procedureLogEntryDao.save(procedureLogEntry);
				// Only the first read in the list is reused; a new read is created and saved only
				// when the entry has none.
				TemperatureItemRead temperatureItemRead = procedureLogEntry.getTemperatureItemReads().isEmpty() ? null : procedureLogEntry.getTemperatureItemReads().get(0);
				Long temperatureItemReadId;
				if (temperatureItemRead == null) {
					temperatureItemRead = new TemperatureItemRead(null, procedureLogEntryId, temperatureItemId);
					temperatureItemReadId = temperatureItemReadDao.save(temperatureItemRead);
				} else {
					temperatureItemReadId = temperatureItemRead.getId();
				}
				
				// A null temperature is stored as a null value; otherwise BigDecimal.valueOf uses
				// the double's shortest string form, so 4.1 stays 4.1 rather than its binary
				// expansion.
				BigDecimal value = temperature == null ? null : BigDecimal.valueOf(temperature);
				
				//add temperature read value
				TemperatureReadValue readValue = new TemperatureReadValue(null, temperatureItemReadId, value, readingDateMillis, inRange, false, actionId, actionParameterId, skipReason, note, source.name());
				temperatureReadValueDao.save(readValue);
				
				return null;
			}
		});
	}
	
	@Override
	public void saveTemperatureReading (
		final FormItemSummary procedureItem,
		final Double value,
		final Long actionId,
		final Long actionParameterId,
		final String skipReason,
		final String note,
		final ChecklistEntrySourceEnum source,
		final long readingDateMillis,
		final String username,
		final Long premiseId) {
		
		// Called with true, and the result is used without a null check; deleteChecklistAnswer, by
		// contrast, passes false and checks for null.
		ProcedureLogSummary procedureLog = procedureLogService.fetchInProgressSummaryByFormAndPremise(
			procedureItem.getFormId(),
			premiseId,
			true
		);
		
		if (procedureItem.getProcedureLogId() == null) {
			// The resolved log id is cached on the item only when the item has none; an id already
			// set is left as it is.
			procedureItem.setProcedureLogId(procedureLog.getId());
		}
		
		// Only a GOOD state counts as in range; any other state the item reports is recorded as
		// out of range.
		boolean inRange = procedureItem.checkTemperatureState(value).getState() == TemperatureStateEnum.GOOD;
		saveTemperatureReading(
			procedureLog.getId(),
			procedureItem.getTemperatureItemId(),
			procedureItem.getChecklistItemId(),
			value,
			actionId,
			actionParameterId,
			skipReason,
			note,
			source,
			inRange,
			readingDateMillis,
			username,
			premiseId
		);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveChecklistAnswer(FormItemSummary procedureItem, String value, long readingDateMillis, String username, Long premiseId) {
		ProcedureLogSummary procedureLog = procedureLogService.fetchInProgressSummaryByFormAndPremise(
			procedureItem.getFormId(),
			premiseId,
			true
		);
		
		if (procedureItem.getProcedureLogId() == null) {
			procedureItem.setProcedureLogId(procedureLog.getId());
		}
		
		// The id passed on is always the log resolved just now, not the id cached on the item.
		saveChecklistAnswer(procedureLog.getId(), procedureItem.getChecklistItemId(), value, readingDateMillis, username, premiseId);		
	}

	/**
	 * Saves given value for checklist item associated with given procedure log item.
	 */
	private void saveChecklistAnswer(final Long procedureLogId, final Long checklistItemId, final String value, final long readingDateMillis, final String username, final Long premiseId) {
		databaseService.doInTransaction(new TransactionCallback<Void>() {

			@Override
			public Void doInTransaction() {

				ProcedureLogEntry procedureLogEntry = procedureLogEntryDao.fetchWithChildrenByProcedureLogAndChecklistItem(procedureLogId, checklistItemId);
				if (procedureLogEntry == null) {
					UUID instanceId = UUID.randomUUID();
					procedureLogEntry = new ProcedureLogEntry(null, procedureLogId, checklistItemId, INSTANCE_PREFIX + instanceId.toString(), readingDateMillis, username);
				}
				else {
					procedureLogEntry.setEntryDateMillis(readingDateMillis);
					procedureLogEntry.setUsername(username);
				}

				Long procedureLogEntryId = procedureLogEntryDao.save(procedureLogEntry);
				// The first existing state is reused and its value overwritten; otherwise a new
				// state is created under the saved entry id, and the save below covers both cases.
				ChecklistItemState checklistItemState = procedureLogEntry.getChecklistItemStates().isEmpty() ? 
					null : 
					procedureLogEntry.getChecklistItemStates().get(0);
				
				if (checklistItemState == null) {
					checklistItemState = new ChecklistItemState(null, procedureLogEntryId, value);
				}
				else {
					checklistItemState.setChecklistItemStateValue(value);
				}
				
				checklistItemStateDao.save(checklistItemState);
				
				return null;
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteChecklistAnswer(FormItemSummary item, Long premiseId) {
		// With false, no log is resolved when none is in progress, and in that case there is
		// nothing to delete.
		ProcedureLogSummary procedureLog = procedureLogService.fetchInProgressSummaryByFormAndPremise(
			item.getFormId(),
			premiseId,
			false
		);
		if (procedureLog != null) {
			deleteChecklistAnswer(procedureLog.getId(), item.getChecklistItemId());
		}
	}

	/**
	 * Deletes answer for specified procedure log's entry answering specified checklist item.
	 */
	@Override
	public void deleteChecklistAnswer(final Long procedureLogId, final Long checklistItemId) { 
		
		databaseService.doInTransaction(new TransactionCallback<Void>() {

			@Override
			public Void doInTransaction() {
				
				ProcedureLogEntry procedureLogEntry = procedureLogEntryDao.fetchWithChildrenByProcedureLogAndChecklistItem(procedureLogId, checklistItemId);
				if (procedureLogEntry != null) {
					
					// Delete the entry's checklist states before the entry itself
					final Long procedureLogEntryId = procedureLogEntry.getId();
					// Child states hold the entry id as their parent key, so they are removed
					// before the entry row.
					checklistItemStateDao.deleteByProcedureLogEntry(procedureLogEntryId);
					Set<Long> ids = new HashSet<Long>();
					ids.add(procedureLogEntryId);
					// The DAO deletes by a set of ids, so the single entry id is wrapped in a
					// one-element set.
					procedureLogEntryDao.delete(ids);
				}
				return null;
			}
		});
		
	}

	@Override
	public void updateEntryWithImage(final Long procedureLogId, final Long checklistItemId, byte[] newImage) {
		databaseService.doInTransaction(new TransactionCallback<Void>() {

			@Override
			public Void doInTransaction() {
				ProcedureLogEntry procedureLogEntry = procedureLogEntryDao.fetchWithChildrenByProcedureLogAndChecklistItem(procedureLogId, checklistItemId);
				// The log summary provides the instance id that, together with the entry's
				// instance id, keys the saved image; if no entry exists for the item, nothing is
				// saved.
				ProcedureLogSummary procedure = procedureLogService.fetchSummary(procedureLogId);

				if (procedureLogEntry != null) {
					imageService.saveImage(procedure.getInstanceId(), procedureLogEntry.getInstanceId(), newImage);
				} 
				return null;
			}
		});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveImage(final FormItemSummary item, final byte[] image, final long readingDateMillis, final String username, final Long premiseId) {
		
		// Unlike the other saves, the in-progress log lookup also runs inside the transaction
		// callback.
		databaseService.doInTransaction( new TransactionCallback<Void>() {
			
			@Override
			public Void doInTransaction() {
			
				ProcedureLogSummary procedure = procedureLogService.fetchInProgressSummaryByFormAndPremise(
					item.getFormId(), 
					premiseId, 
					true
				);
				
				final Long procedureLogId = procedure.getId();
				final Long checklistItemId = item.getChecklistItemId();

				//Get the existing procedure log item
				ProcedureLogEntry procedureLogEntry = procedureLogEntryDao.fetchWithChildrenByProcedureLogAndChecklistItem(procedureLogId, checklistItemId);
				if (procedureLogEntry == null) {
					UUID instanceId = UUID.randomUUID();
					procedureLogEntry = new ProcedureLogEntry(null, procedureLogId, checklistItemId, INSTANCE_PREFIX + instanceId.toString(), readingDateMillis, username);
				}
				else {
					procedureLogEntry.setEntryDateMillis(readingDateMillis);
					procedureLogEntry.setUsername(username);
				}
				Long procedureLogEntryId = procedureLogEntryDao.save(procedureLogEntry);
				
				//Whenever we save image we need to save the dummy check box value
				ChecklistItemState checklistItemState = procedureLogEntry.getChecklistItemStates().isEmpty() ? 
					null : 
					procedureLogEntry.getChecklistItemStates().get(0);

				if (checklistItemState == null) {
					// The state value is set to the empty string whether the state is new or
					// already exists.
					checklistItemState = new ChecklistItemState(null, procedureLogEntryId, "");
				} 
				else {
					checklistItemState.setChecklistItemStateValue("");
				}
				checklistItemStateDao.save(checklistItemState);

				// The image is stored under the log's and the entry's instance ids, and the name
				// returned in the saved Image is then written back onto the item.
				Image savedImage = imageService.saveImage(procedure.getInstanceId(), procedureLogEntry.getInstanceId(), image);
				
				//Record the name of the image from the database as the image value
				item.updateImageName(savedImage.getImageName());
					
				return null;
			}
		});
	}
}
