/*
 * Declares access to outstanding messages, each tied to a form and a premise and named by a string
 * key. Messages can be found by id, key, form and premise pair or premise, and removed by id, key,
 * expiry or all at once.
 */
package ca.raltenix.worksheets.dao;

import ca.raltenix.worksheets.domain.OutstandingMessage;
import ca.raltenix.worksheets.dto.OutstandingMessageSummary;

import java.util.List;

public interface OutstandingMessageDao {

    public abstract OutstandingMessage fetch(Long id);

    /**
     * The implementation uses this lookup in save, so a key identifies at most one stored message.
     */
    public abstract OutstandingMessage fetchByKey(String key);

    public abstract List<OutstandingMessage> fetchAll();

    public abstract Long save(OutstandingMessage outstandingMessage);

    public abstract int delete(Long id);

    public abstract int deleteExpired();

    public abstract int deleteByKey(String key);

    public abstract List<OutstandingMessageSummary> fetchExpired();

    public abstract int deleteAll();

    public abstract OutstandingMessageSummary fetchSummaryByFormAndPremise(Long form_id, Long premise_id);

    public abstract List<OutstandingMessageSummary> fetchSummariesByPremise(Long premise_id);

}
