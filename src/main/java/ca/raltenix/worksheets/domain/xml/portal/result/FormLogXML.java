/*
 * Maps a ProcedureLog to a log element. Its id, form id, premise id, form version, state, start
 * date and end date become attributes, and its entries are written inline beneath it. The
 * constructor copies these values from the domain log and converts millisecond times through
 * DateUtils. The entry list is left for the caller to fill with FormLogEntryXML objects through
 * setProcedureLogEntries. The getters and setters let later code read or adjust the attributes
 * before the log is placed in an FSMResult.
 */
package ca.raltenix.worksheets.domain.xml.portal.result;

import ca.raltenix.worksheets.domain.ProcedureLog;
import ca.raltenix.worksheets.domain.ProcedureLogEntry;
import ca.raltenix.worksheets.util.DateUtils;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

// --------------------------------------------------------------------------------------------
@Root(name = "log")
public class FormLogXML {

// ============================================================================================	
	@Attribute(name = "id")
	private String instanceId;
	
	/**
	 * Every attribute of the log element is declared required, unlike the optional ones on entry
	 * and temp-read elements.
	 */
	@Attribute(name = "form-id")
	private Long formId;
	
	@Attribute(name = "premise-id")
	private Long premiseId;
	
	@Attribute(name = "version")
	private Integer formVersion;
	
	@Attribute(name = "state")
	private String state;
	
	@Attribute(name = "start-date")
	private String startDate;
	
	@Attribute(name = "end-date")
	private String endDate;
	
    /**
     * The constructor does not fill this list; setProcedureLogEntries supplies it.
     */
    @ElementList(inline = true)
    private List<FormLogEntryXML> procedureLogEntries;

// ============================================================================================
	public FormLogXML() { }
	
	public FormLogXML(ProcedureLog procedureLog) {
	    this.instanceId = procedureLog.getInstanceId();
	    this.formId = procedureLog.getFormId();
	    this.premiseId = procedureLog.getPremiseId();
	    this.formVersion = procedureLog.getFormVersion();
        this.state = procedureLog.getStateType();
	    this.startDate = DateUtils.formatDateAsISO(procedureLog.getStartDateMillis());
	    
	    // Without an end date on the log, fall back to the latest entry date
	    
	    if (procedureLog.getEndDateMillis() != null) {
	        this.endDate = DateUtils.formatDateAsISO(procedureLog.getEndDateMillis());
	    }
	    else {
	        // Starts at zero, so a log with no entries gets the end date formatted from
	        // millisecond 0.
	        long maxEntryDateMillis = 0l;
	        // Example: entries at 1000, 5000 and 3000 ms give 5000, so the end date is the latest
	        // entry time whatever the list order.
	        for (ProcedureLogEntry entry : procedureLog.getProcedureLogEntries()) {
	            if (entry.getEntryDateMillis() > maxEntryDateMillis) {
	                maxEntryDateMillis = entry.getEntryDateMillis();
	            }
	        }
	        // Uses only the domain entries from getProcedureLogEntries; the FormLogEntryXML list
	        // set later plays no part.
	        this.endDate = DateUtils.formatDateAsISO(maxEntryDateMillis);
	    }
	}

// ============================================================================================
	public List<FormLogEntryXML> getProcedureLogEntries() {
        return procedureLogEntries;
    }

    public void setProcedureLogEntries(List<FormLogEntryXML> procedureLogEntries) {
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

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
	
} // End of public class FormLogXML
// --------------------------------------------------------------------------------------------
