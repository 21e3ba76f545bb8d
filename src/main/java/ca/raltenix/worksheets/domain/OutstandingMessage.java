package ca.raltenix.worksheets.domain;

/**
 * Holds a message for a form and premise. The message has a key, a text, a level string, a
 * received time and an expiry time, both times stored as primitive longs.
 */
public class OutstandingMessage extends AbstractEntity {
    private Long formId;
    private Long premiseId;
    private String key;
    private String message;
    private String messageLevel;
    /**
     * Primitive longs, so they are never null. The no-arg constructor sets both to 0.
     */
    private long receivedDate;
    private long expiryDate;
    
    /**
     * Every object field starts null and both dates start at 0.
     */
    public OutstandingMessage() {
        this(null, null, null, null, null, null, 0L, 0L);
    }
    
    /**
     * The arguments follow the field order: form, premise, key, text, level, then the two dates.
     */
    public OutstandingMessage(Long id, Long formId, Long premiseId, String key, String message, String messageLevel, long receivedDate, long expiryDate) {
        super(id);
        this.formId = formId;
        this.premiseId = premiseId;
        this.key = key;
        this.message = message;
        this.messageLevel = messageLevel;
        this.receivedDate = receivedDate;
        this.expiryDate = expiryDate;
    }
    
    public Long getFormId() {
        return formId;
    }
    
    public void setFormId(Long formId) {
        this.formId = formId;
    }
    
    public Long getPremiseId() {
        return premiseId;
    }
    
    public void setPremiseId(Long premiseId) {
        this.premiseId = premiseId;
    }
    
    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public String getMessageLevel() {
        return messageLevel;
    }
    
    public void setMessageLevel(String messageLevel) {
        this.messageLevel = messageLevel;
    }
    
    public long getReceivedDate() {
        return receivedDate;
    }
    
    public void setReceivedDate(long receivedDate) {
        this.receivedDate = receivedDate;
    }
    
    /**
     * Returns the stored value as is, with no check against receivedDate or the current time.
     */
    public long getExpiryDate() {
        return expiryDate;
    }
    
    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }
    
}
