/*
 * Tracks procedure logs, which are runs of a form at a premise: it starts one in-progress log per
 * form and premise pair, finishes it as complete or abandoned, builds the XML result tree used for
 * upload, and deletes logs once the portal confirms them. Each public method works through the DAO
 * and other service singletons that the constructor wires in, so no state is kept in memory
 * between calls. A log must be begun before it can be completed or abandoned. markUploaded relies
 * on the instance id assigned at begin time.
 */
package ca.raltenix.worksheets.service.impl;

import android.util.Log;

import ca.raltenix.worksheets.dao.FormPremiseDao;
import ca.raltenix.worksheets.dao.FormPremiseDaoImpl;
import ca.raltenix.worksheets.dao.ProcedureLogDao;
import ca.raltenix.worksheets.dao.ProcedureLogDaoImpl;
import ca.raltenix.worksheets.domain.ChecklistItemState;
import ca.raltenix.worksheets.domain.FormPremise;
import ca.raltenix.worksheets.domain.ProcedureLog;
import ca.raltenix.worksheets.domain.ProcedureLogEntry;
import ca.raltenix.worksheets.domain.TemperatureItemRead;
import ca.raltenix.worksheets.domain.TemperatureReadValue;
import ca.raltenix.worksheets.domain.xml.portal.result.ChecklistItemStateXML;
import ca.raltenix.worksheets.domain.xml.portal.result.FSMResult;
import ca.raltenix.worksheets.domain.xml.portal.result.FormLogEntryXML;
import ca.raltenix.worksheets.domain.xml.portal.result.FormLogXML;
import ca.raltenix.worksheets.domain.xml.portal.result.TemperatureReadGroupXML;
import ca.raltenix.worksheets.domain.xml.portal.result.TemperatureReadValueXML;
import ca.raltenix.worksheets.dto.FormSummary;
import ca.raltenix.worksheets.dto.OutstandingMessageSummary;
import ca.raltenix.worksheets.dto.ProcedureLogSummary;
import ca.raltenix.worksheets.enums.StateTypeEnum;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.FormService;
import ca.raltenix.worksheets.service.OutstandingMessageService;
import ca.raltenix.worksheets.service.ProcedureLogService;
import ca.raltenix.worksheets.util.TransactionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * An enum with one constant serves as the singleton, so every caller shares one instance that is
 * created when the class is first used.
 */
public enum ProcedureLogServiceImpl implements ProcedureLogService {
		
	INSTANCE;

	private ProcedureLogDao procedureLogDao;
	private DatabaseService databaseService;
	private OutstandingMessageService outstandingMessageService;
	private FormPremiseDao formPremiseDao;
	private ApplicationService applicationService;
	
	/**
	 * Prepended to a random UUID to form the log's instance id, for example "PL-" followed by the
	 * 36-character hyphenated UUID text. markUploaded later finds the log by this id.
	 */
	private static final String INSTANCE_PREFIX = "PL-";
	private static final String LOG = "ProcedureLogServiceImpl";
	
	/**
	 * Binds every collaborator to its singleton once, so tests or callers cannot swap them in
	 * after construction.
	 */
	private ProcedureLogServiceImpl() {
        this.procedureLogDao = ProcedureLogDaoImpl.INSTANCE;
        this.databaseService = DatabaseServiceImpl.INSTANCE;
        this.outstandingMessageService = OutstandingMessageServiceImpl.INSTANCE;
        this.formPremiseDao = FormPremiseDaoImpl.INSTANCE;
        this.applicationService = ApplicationServiceImpl.INSTANCE;
	}
	
	@Override
	public ProcedureLogSummary fetchInProgressSummaryByFormAndPremise(Long formId, Long premiseId, boolean createNew) {

		ProcedureLog procedureLog = fetchInProgress(formId, premiseId);
		
		if(procedureLog == null && createNew){
			
			FormService formService = FormServiceImpl.INSTANCE;
			FormSummary form = formService.fetch(formId);
			
			beginProcedureLog(formId, form.getVersionNumber(), premiseId, applicationService.getCurrentUsername());
			procedureLog = fetchInProgress(formId, premiseId);
		}
				
		return buildSummary(procedureLog);
	}
	
	@Override
	public ProcedureLogSummary fetchSummary(Long id) {
				
		ProcedureLog procedureLog = procedureLogDao.fetch(id);
		return buildSummary(procedureLog);
	}
	
	@Override
	public ProcedureLogSummary fetchLastSummaryByForm(Long formId) {
		
		// Returns null when the DAO finds no log for the form.
		ProcedureLog procedureLog = fetchLast(formId);
		return buildSummary(procedureLog);
	}
	
	private ProcedureLog fetchInProgress(Long formId, Long premiseId) {
				
		return procedureLogDao.fetchInProgressByFormAndPremise(formId, premiseId);
	}
	
	private ProcedureLog fetchLast(Long formId) {
		
		return procedureLogDao.fetchLastByForm(formId);
	}
	
	/**
	 * Copies only the identity and time fields into the summary; entries are not included. A null
	 * log gives a null summary.
	 */
	private ProcedureLogSummary buildSummary(ProcedureLog procedureLog) {
		
		return procedureLog == null ? null : new ProcedureLogSummary(procedureLog.getId(), procedureLog.getInstanceId(),
		                                                         procedureLog.getFormId(), procedureLog.getPremiseId(), procedureLog.getStartDateMillis(),
		                                                         procedureLog.getEndDateMillis());
	}
	
	@Override
	public void beginProcedureLog(final Long formId, final Integer versionNumber, final Long premiseId, final String username) {

		ProcedureLog procedureLog = fetchInProgress(formId, premiseId);

		if (procedureLog == null) {

			databaseService.doInTransaction(new TransactionCallback<Long>(){
				@Override
				public Long doInTransaction() {
					
					UUID uuid = UUID.randomUUID();									
					// The id is passed as null so that save assigns it. The start time is the
					// current time, and the state is stored as the IN_PROGRESS text that
					// finishProcedureLog later replaces.
					Long procedureLogId = procedureLogDao.save(new ProcedureLog(null, formId, versionNumber, premiseId, INSTANCE_PREFIX + uuid.toString(), 
																								System.currentTimeMillis(), null, null, StateTypeEnum.IN_PROGRESS.toString()));
					
					return procedureLogId;						
				}
			});
		} 
		else {
			Log.e(LOG, "Form log already in progress for form [" + formId + "] and premise [" + premiseId + "]. Cannot start another.");
		}
	}
		
	@Override
	public FSMResult fetchAllProcedureResults(Set<Long> formIds) {
		
    	ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;
		List<FormLogXML> allProcedureLogResults = new ArrayList<FormLogXML>();
		
		for(Long formId : formIds) {
		
			List<ProcedureLog> procedureLogs = procedureLogDao.fetchFullByForm(formId);
			allProcedureLogResults.addAll(buildProcedureLogXML(procedureLogs));
		}
		
		return new FSMResult(applicationService.getDeviceId(), allProcedureLogResults);
	}	
		
	@Override
	public FSMResult fetchOutstandingProcedureResults() {
		
		ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;
		List<FormLogXML> outstandingProcedureLogResults = new ArrayList<FormLogXML>();
		
		List<ProcedureLog> outstandingLogs = new ArrayList<ProcedureLog>();
		List<ProcedureLog> procedureLogs = procedureLogDao.fetchFullIncomplete();
		
		for(ProcedureLog procedureLog : procedureLogs) {
			if(procedureLog.isUploadRequired()) {
				outstandingLogs.add(procedureLog);
			}			
		}
					
		outstandingProcedureLogResults.addAll(buildProcedureLogXML(outstandingLogs));
		
		return new FSMResult(applicationService.getDeviceId(), outstandingProcedureLogResults);
	}
	
	@Override
	public FSMResult fetchCompletedProcedureResults(Set<Long> formIds) {
		
		ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;
		List<FormLogXML> allProcedureLogResults = new ArrayList<FormLogXML>();
		
		for(Long formId : formIds) {
		
			List<ProcedureLog> procedureLogs = procedureLogDao.fetchFullCompletedByForm(formId);
			allProcedureLogResults.addAll(buildProcedureLogXML(procedureLogs));
		}
		
		return new FSMResult(applicationService.getDeviceId(), allProcedureLogResults);
	}	
	
	/**
	 * Builds the upload tree one level at a time: log, then entries, then temperature read groups
	 * with their values, plus checklist item states. Each XML node copies scalar fields in its
	 * constructor, and the builder then attaches the child lists.
	 */
	private List<FormLogXML> buildProcedureLogXML(List<ProcedureLog> procedureLogs) {
		
		List<FormLogXML> xmlLogs = new ArrayList<FormLogXML>();
		
		for(ProcedureLog procedureLog : procedureLogs) {
			
			FormLogXML xmlLog = new FormLogXML(procedureLog);
			
			xmlLog.setProcedureLogEntries(buildProcedureLogEntryXML(procedureLog.getProcedureLogEntries()));
			
			xmlLogs.add(xmlLog);
		}
				
		return xmlLogs;		
	}
	
	/**
	 * Each entry gets two child lists, temperature read groups and checklist item states. An empty
	 * source list gives an empty XML list, not null.
	 */
	private List<FormLogEntryXML> buildProcedureLogEntryXML(List<ProcedureLogEntry> procedureLogEntries) {
	
		List<FormLogEntryXML> xmlEntries = new ArrayList<FormLogEntryXML>();
		
		for(ProcedureLogEntry procedureLogEntry : procedureLogEntries) {
			
			FormLogEntryXML xmlEntry = new FormLogEntryXML(procedureLogEntry);
			
			xmlEntry.setTemperatureReadGroups(buildTemperatureReadGroupXML(procedureLogEntry.getTemperatureItemReads()));
			xmlEntry.setChecklistItemStates(buildChecklistItemStateXML(procedureLogEntry.getChecklistItemStates()));
						
			xmlEntries.add(xmlEntry);
		}
						
		return xmlEntries;		
	}		
	
	private List<TemperatureReadGroupXML> buildTemperatureReadGroupXML(List<TemperatureItemRead> temperatureReads) {
		
		List<TemperatureReadGroupXML> xmlReadGroups = new ArrayList<TemperatureReadGroupXML>();
				
		for(TemperatureItemRead temperatureRead : temperatureReads) {
			
			TemperatureReadGroupXML xmlReadGroup = new TemperatureReadGroupXML(temperatureRead);
			xmlReadGroup.setTemperatureValues(buildTemperatureReadValueXML(temperatureRead.getTemperatureReadValues()));
				
			xmlReadGroups.add(xmlReadGroup);
		}
						
		return xmlReadGroups;		
	}
	
	/**
	 * Checklist states have no children, so each is a direct one-to-one copy.
	 */
	private List<ChecklistItemStateXML> buildChecklistItemStateXML(List<ChecklistItemState> checklistItemStates) {
		
		List<ChecklistItemStateXML> xmlItemStates = new ArrayList<ChecklistItemStateXML>();
				
		for(ChecklistItemState checklistItemState : checklistItemStates) {
			
			ChecklistItemStateXML xmlItemState = new ChecklistItemStateXML(checklistItemState);
				
			xmlItemStates.add(xmlItemState);
		}
						
		return xmlItemStates;		
	}	
	
	/**
	 * This is the innermost level of the tree. Each temperature value becomes one XML value node.
	 */
	private List<TemperatureReadValueXML> buildTemperatureReadValueXML(List<TemperatureReadValue> temperatureValues) {
			
		List<TemperatureReadValueXML> xmlReadValues = new ArrayList<TemperatureReadValueXML>();
		
		for(TemperatureReadValue temperatureValue : temperatureValues) {
		
			TemperatureReadValueXML xmlReadValue = new TemperatureReadValueXML(temperatureValue);
			xmlReadValues.add(xmlReadValue);
		}
		
		return xmlReadValues;		
	}	
		
	@Override
	public void completeProcedureLog(final Long formId, final Long premiseId, final String username) {

		finishProcedureLog(formId, premiseId, username, StateTypeEnum.COMPLETE);
	}
	
	@Override
	public void abandonProcedureLog(final Long formId, final Long premiseId, final String username) {

		finishProcedureLog(formId, premiseId, username, StateTypeEnum.ABANDONED);
	}

	/**
	 * Works only on the in-progress log for the pair. Otherwise it logs an error and changes
	 * nothing. All writes for one finish happen inside a single transaction.
	 */
	private void finishProcedureLog(final Long formId, final Long premiseId, final String username, final StateTypeEnum stateType) {
		
		final ProcedureLog procedureLog = fetchInProgress(formId, premiseId);

		if (procedureLog != null) {

			databaseService.doInTransaction(new TransactionCallback<Long>(){
				@Override
				public Long doInTransaction() {
							
					procedureLog.setEndDateMillis(System.currentTimeMillis());			
					procedureLog.setStateType(stateType.toString());			
					procedureLogDao.save(procedureLog);
					
					// Remove any outstanding messages
					if(stateType == StateTypeEnum.COMPLETE){
						
						// Uses the form and premise ids stored on the log itself to find the
						// message to delete.
						OutstandingMessageSummary message = outstandingMessageService.fetchSummaryByFormAndPremise(procedureLog.getFormId(), procedureLog.getPremiseId());
						if(message != null){
							outstandingMessageService.deleteByKey(message.getKey());
						}
						
						// Update the form premise table
						FormPremise formPremise = formPremiseDao.fetch(formId, premiseId);
						if(formPremise != null){
							// Reuses the end time just stored on the log, so the form-premise row
							// and the log record the same completion moment.
							formPremise.setLastCompletedDateMillis(procedureLog.getEndDateMillis());
							formPremiseDao.save(formPremise);
						}
					}
					
					// The callback's return value is not used by this method.
					return procedureLog.getId();						
				}
			});
		} 
		else {
			Log.e(LOG, "Form log not in progress for [" + formId + "]. Nothing to complete.");
		}
	}	
			
	@Override
	public void markUploaded(String instanceId) {

		ProcedureLog procedureLog = procedureLogDao.findByInstanceId(instanceId);

		if (procedureLog != null) {

			procedureLog.setUploadDateMillis(System.currentTimeMillis());
			procedureLogDao.save(procedureLog);
			
			if(procedureLog.getEndDateMillis() != null || StateTypeEnum.fromString(procedureLog.getStateType()) == StateTypeEnum.ABANDONED) {
				procedureLogDao.delete(procedureLog.getId());
			}
		} 
	}

	@Override
	public void deleteAll() {
	
		List<ProcedureLog> procedureLogs = procedureLogDao.fetchAll();
		
		for(ProcedureLog procedureLog : procedureLogs){
			procedureLogDao.delete(procedureLog.getId());
		}
	}
	
	@Override
	public void updateProcedureLogPremiseIfMissing(String username, Long premiseId) {
		
		List<ProcedureLog> procedureLogs = procedureLogDao.fetchAllMissingPremiseIdForUser(username, premiseId);
		
		for(ProcedureLog procedureLog : procedureLogs) {
			if(procedureLog.getPremiseId() == null) {
				procedureLog.setPremiseId(premiseId);
				procedureLogDao.save(procedureLog);
			}
		}
	}
}
