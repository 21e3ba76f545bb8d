/*
 * Contract for messages held by premise and form, which are saved with a key, text, time, expiry
 * and level, looked up by form and premise or by premise alone, and removed either by key or once
 * expired.
 */
package ca.raltenix.worksheets.service;

import ca.raltenix.worksheets.dto.OutstandingMessageSummary;
import ca.raltenix.worksheets.enums.MessageLevelEnum;

import java.util.List;

public interface OutstandingMessageService {

    /**
     * Returns a single summary for the pair, unlike the list returned for a premise alone.
     */
    public OutstandingMessageSummary fetchSummaryByFormAndPremise(Long formId, Long premiseId);

    public List<OutstandingMessageSummary> fetchSummariesByPremise(final Long premiseId);

    /**
     * Both times are longs, and expiryDateMillis is what deleteExpired works from.
     */
    public void save(Long premiseId, Long formId, String key, String message,
                     long dateMillis, long expiryDateMillis, MessageLevelEnum messageLevel);

    public void deleteExpired();

    public void deleteByKey(String messageKey);

}
