/*
 * Message attached to a form at a premise, with a key, the text, a level kept as a string, and
 * received and expiry times. Unlike most neighbouring summaries, it does not implement
 * Serializable. The constructor sets every field, and the getters only read them.
 */
package ca.raltenix.worksheets.dto;

public class OutstandingMessageSummary {

    private Long id;
    private Long formId;
    private Long premiseId;
    private String key;
    private String message;
    private String messageLevel;
    /**
     * Both times are primitive longs, so unlike the ids they can never be null.
     */
    private long receivedDate;
    private long expiryDate;

    public OutstandingMessageSummary(Long id, Long formId, Long premiseId, String key, String message, String messageLevel,
            long receivedDate, long expiryDate) {
        this.id = id;
        this.formId = formId;
        this.premiseId = premiseId;
        this.key = key;
        this.message = message;
        this.messageLevel = messageLevel;
        this.receivedDate = receivedDate;
        this.expiryDate = expiryDate;
    }

    public Long getId() {
        return id;
    }

    public Long getFormId() {
        return formId;
    }

    public Long getPremiseId() {
        return premiseId;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageLevel() {
        return messageLevel;
    }

    public long getReceivedDate() {
        return receivedDate;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

}
