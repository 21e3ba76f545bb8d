package ca.raltenix.worksheets.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one entry in a procedure log. The entry points at a checklist item and records who made it
 * and when, in milliseconds. It carries its temperature reads and checklist item states as lists.
 * ProcedureLog.isUploadRequired compares entryDateMillis with its upload time.
 */
public class ProcedureLogEntry extends AbstractEntity {
    private Long procedureLogId;
    /**
     * A primitive long, so it is 0 when the no-arg constructor is used. Such an entry never counts
     * as newer than a non-negative upload time.
     */
    private long entryDateMillis;
    private String username;
    
    private Long checklistItemId;
    private String instanceId;

    /**
     * Set here so the no-arg constructor also yields non-null lists. The full constructor then
     * replaces them.
     */
    private List<TemperatureItemRead> temperatureItemReads = new ArrayList<TemperatureItemRead>();
    private List<ChecklistItemState> checklistItemStates = new ArrayList<ChecklistItemState>();
    
    /**
     * Relies on the field initializers for the two empty lists and leaves the id, links, user and
     * instance id unset.
     */
    public ProcedureLogEntry() {
        
    }
    
    public ProcedureLogEntry(Long id, Long procedureLogId, Long checklistItemId, String instanceId, long entryDateMillis, String username) {
        this(id, procedureLogId, checklistItemId, instanceId, entryDateMillis, username, null, null);
    }
    
    public ProcedureLogEntry(Long id, Long procedureLogId, Long checklistItemId, String instanceId, long entryDateMillis, String username, List<TemperatureItemRead> temperatureItemReads, List<ChecklistItemState> checklistItemStates) {
        super(id);
        this.procedureLogId = procedureLogId;
        this.entryDateMillis = entryDateMillis;
        this.username = username;
        this.checklistItemId = checklistItemId;
        this.instanceId = instanceId;
        // A null argument becomes a new empty list. A non-null one is kept as the same reference,
        // so changes the caller makes later show through this entry.
        this.temperatureItemReads = (temperatureItemReads == null ? new ArrayList<TemperatureItemRead>() : temperatureItemReads);
        this.checklistItemStates = (checklistItemStates == null ? new ArrayList<ChecklistItemState>() : checklistItemStates);
    }
    
    public Long getProcedureLogId() {
        return procedureLogId;
    }
    
    public void setProcedureLogId(Long procedureLogId) {
        this.procedureLogId = procedureLogId;
    }
    
    public long getEntryDateMillis() {
        return entryDateMillis;
    }
    
    public void setEntryDateMillis(long entryDateMillis) {
        this.entryDateMillis = entryDateMillis;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }

    public List<TemperatureItemRead> getTemperatureItemReads() {
        return temperatureItemReads;
    }

    public void setTemperatureItemReads(List<TemperatureItemRead> temperatureItemReads) {
        // Stores the reference as given with no null check, unlike the constructor, so callers can
        // leave this list null.
        this.temperatureItemReads = temperatureItemReads;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public List<ChecklistItemState> getChecklistItemStates() {
        return checklistItemStates;
    }

    public void setChecklistItemStates(List<ChecklistItemState> checklistItemStates) {
        // Like the other list setter, this stores the argument directly and may set the list to
        // null.
        this.checklistItemStates = checklistItemStates;
    }

    public Long getChecklistItemId() {
        return checklistItemId;
    }

    public void setChecklistItemId(Long checklistItemId) {
        this.checklistItemId = checklistItemId;
    }
    
}
