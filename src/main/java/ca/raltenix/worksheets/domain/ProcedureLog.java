package ca.raltenix.worksheets.domain;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one run of a form at a premise. A run has start, end and upload times in milliseconds, a
 * state string, an instance id and its list of entries. Its main logic, isUploadRequired, compares
 * the last upload time against the completion time and against each entry's time to decide whether
 * the run must be sent again. Every constructor gives the run a non-null entry list, and the
 * setter can replace it.
 */
public class ProcedureLog extends AbstractEntity {
    /**
     * Tag passed to android.util.Log for the verbose messages written by isUploadRequired.
     */
    private static final String LOG = "ProcedureLog";
    
    private Long formId;
    private Integer formVersion;
    private String instanceId;
    /**
     * These times are nullable Longs. uploadDateMillis being null means the run has never been
     * uploaded, and endDateMillis being null means it has not ended.
     */
    private Long startDateMillis;
    private Long endDateMillis;
    private Long uploadDateMillis;
    private String stateType;
    private Long premiseId;

    private List<ProcedureLogEntry> procedureLogEntries;
    
    /**
     * The id comes from AbstractEntity's no-arg constructor, and the entry list starts empty so
     * that isUploadRequired can iterate it.
     */
    public ProcedureLog() {
        this.procedureLogEntries = new ArrayList<ProcedureLogEntry>();
    }
    
    public ProcedureLog(Long id, Long formId, Integer formVersion, Long premiseId, String instanceId, Long startDateMillis, Long endDateMillis, Long uploadDateMillis, String stateType) {
        this(id, formId, formVersion, premiseId, instanceId, startDateMillis, endDateMillis, uploadDateMillis, stateType, null);
    }
    
    public ProcedureLog(Long id, Long formId, Integer formVersion, Long premiseId, String instanceId, Long startDateMillis, Long endDateMillis, Long uploadDateMillis, String stateType, List<ProcedureLogEntry> procedureLogEntries) {
        super(id);
        this.formId = formId;
        this.formVersion = formVersion;
        this.instanceId = instanceId;
        this.startDateMillis = startDateMillis;
        this.endDateMillis = endDateMillis;
        this.uploadDateMillis = uploadDateMillis;
        this.stateType = stateType;
        this.premiseId = premiseId;
        // A non-null list is copied into a new ArrayList, so later changes to the caller's list do
        // not reach this run.
        if (procedureLogEntries != null) {
            this.procedureLogEntries = new ArrayList<ProcedureLogEntry>(procedureLogEntries);
        } else {
            this.procedureLogEntries = new ArrayList<ProcedureLogEntry>();
        }
    }
    
    public Long getStartDateMillis() {
        return startDateMillis;
    }
    
    public void setStartDateMillis(Long startDateMillis) {
        this.startDateMillis = startDateMillis;
    }
    
    public Long getEndDateMillis() {
        return endDateMillis;
    }
    
    public void setEndDateMillis(Long endDateMillis) {
        this.endDateMillis = endDateMillis;
    }
    
    public List<ProcedureLogEntry> getProcedureLogEntries() {
        return procedureLogEntries;
    }
    
    public void setProcedureLogEntries(List<ProcedureLogEntry> procedureLogEntries) {
        // Stores the given reference without copying or a null check. A null here makes
        // isUploadRequired throw when it reaches the entry loop.
        this.procedureLogEntries = procedureLogEntries;
    }
    
    public String getInstanceId() {
        return instanceId;
    }
    
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
    
    public Long getFormId() {
        return formId;
    }
    
    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Integer getFormVersion() {
        return formVersion;
    }
    public void setFormVersion(Integer formVersion) {
        this.formVersion = formVersion;
    }
    
    public Long getUploadDateMillis() {
        return uploadDateMillis;
    }
    
    public void setUploadDateMillis(Long uploadDateMillis) {
        this.uploadDateMillis = uploadDateMillis;
    }
    
    /**
     * Indicates that this record needs to be uploaded to the server.
     * Criteria for needing to be uploaded:
     *  - It has never been uploaded
     *  - It has been completed since it was last uploaded
     *  - It has a log entry that is more recent than the last upload date
     */
    public boolean isUploadRequired() {
        // Starts as true, so a run with a null upload time is always reported as needing upload
        // and nothing is logged.
        boolean uploadRequired = true;
        
        if (uploadDateMillis != null) {
            long lastUploadedMillis = uploadDateMillis;
            
            // A strict comparison with the upload time. With an upload at 1000, an end at 1500
            // needs upload, while an end at 1000 or 900, or no end, does not on this test.
            uploadRequired = (endDateMillis == null ? false : endDateMillis > lastUploadedMillis);

            // The entries are checked only when completion did not already require an upload. The
            // loop stops at the first entry newer than the upload: with an upload at 1000 and
            // entries at 800 and 1200, the entry at 1200 sets the flag. An entry at exactly 1000
            // does not count.
            if (!uploadRequired) {
                for (ProcedureLogEntry procedureLogEntry : procedureLogEntries) {
                    if (procedureLogEntry.getEntryDateMillis() > lastUploadedMillis) {
                        Log.v(LOG, "Prodedure Log [" + this.getId() + "] has a new entry since last upload.  It needs to be uploaded.");
                        uploadRequired = true;
                        break;
                    }
                }
            } else {
                Log.v(LOG, "Prodedure Log [" + this.getId() + "] has been completed since it was last uploaded.  It needs to be uploaded.");
            }
            
            // Reached with false only when the run has an upload time, no later end time and no
            // entry after the upload.
            if (!uploadRequired) {
                Log.v(LOG, "Prodedure Log [" + this.getId() + "] does not need to be uploaded.");
            }
        }
        
        return uploadRequired;
    }

    public String getStateType() {
        return stateType;
    }

    public void setStateType(String stateType) {
        this.stateType = stateType;
    }

    public Long getPremiseId() {
        return premiseId;
    }

    public void setPremiseId(Long premiseId) {
        this.premiseId = premiseId;
    }
}
