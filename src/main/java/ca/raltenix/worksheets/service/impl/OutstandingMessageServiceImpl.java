/*
 * Stores and removes outstanding messages per premise and form through the DAO singleton, and
 * prunes expired rows before reads and after writes so callers do not get stale entries. A SUCCESS
 * level stores nothing and instead clears every message saved under the same key, so a later
 * success resolves an earlier warning raised under that key. Of these methods, only deleteExpired
 * also cancels the matching system notifications; the others prune through the DAO directly.
 */
package ca.raltenix.worksheets.service.impl;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dao.OutstandingMessageDao;
import ca.raltenix.worksheets.dao.OutstandingMessageDaoImpl;
import ca.raltenix.worksheets.domain.OutstandingMessage;
import ca.raltenix.worksheets.dto.OutstandingMessageSummary;
import ca.raltenix.worksheets.enums.MessageLevelEnum;
import ca.raltenix.worksheets.service.OutstandingMessageService;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Service interface for {@link OutstandingMessage}s.
 * 
 */
public enum OutstandingMessageServiceImpl implements OutstandingMessageService {
	
	INSTANCE;
	
	private static final String LOG = "OutstandingMessageServiceImpl";

	
	// DEPENDENCIES
	// ============
	
	private OutstandingMessageDao outstandingMessageDao = OutstandingMessageDaoImpl.INSTANCE;
	
	
	// IMPLEMENTATION
	// ==============
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<OutstandingMessageSummary> fetchSummariesByPremise(Long premiseId) {

		//cleanup
		outstandingMessageDao.deleteExpired();
		
		// Pruning first keeps messages whose expiry has passed out of the returned list.
		return outstandingMessageDao.fetchSummariesByPremise(premiseId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void save(Long premiseId, Long formId, String key, String message, long dateMillis, long expiryDateMillis, MessageLevelEnum messageLevel) {
		Validate.notNull(formId, "'formId' is required.");
		Validate.notNull(premiseId, "'premiseId' is required.");
		Validate.notNull(key, "'key' is required.");
		Validate.notNull(message, "'message' is required.");
		
		//If this is a success notification we just delete any instances for this key. 
		if(messageLevel == MessageLevelEnum.SUCCESS) {
			outstandingMessageDao.deleteByKey(key);
		}
		else {
			// The null first argument leaves the id for the DAO to assign; the level is stored as
			// its toString() text.
			OutstandingMessage outstandingMessage =  new OutstandingMessage(null, formId, premiseId, key, message, messageLevel.toString(), dateMillis, expiryDateMillis);			
			outstandingMessageDao.save(outstandingMessage);
		}
		
		//cleanup
		outstandingMessageDao.deleteExpired();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteExpired() {
		for (OutstandingMessageSummary message : outstandingMessageDao.fetchExpired()) {
			NotificationManager notificationManager = (NotificationManager) MainActivity.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			Log.i(LOG, "Cancelling notification with key " + message.getKey());
			// The notification id is derived from the key's hashCode, so this cancels the
			// notification posted under that id for the same key.
			notificationManager.cancel(message.getKey().hashCode());
		}
		
		//cleanup
		outstandingMessageDao.deleteExpired();
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public OutstandingMessageSummary fetchSummaryByFormAndPremise(Long formId,
			Long premiseId) {
		//cleanup
		outstandingMessageDao.deleteExpired();
		
		return outstandingMessageDao.fetchSummaryByFormAndPremise(formId, premiseId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteByKey(String key) {
		outstandingMessageDao.deleteByKey(key);		
	}
}
