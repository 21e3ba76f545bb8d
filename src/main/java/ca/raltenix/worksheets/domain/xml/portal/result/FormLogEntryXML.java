/*
 * Maps one entry of a procedure log to an entry element. The constructor copies the id, entry
 * time, username and checklist item id from a ProcedureLogEntry, and turns the millisecond time
 * into a date string through DateUtils. The constructor does not fill temperature read groups or
 * checklist item states. Callers add them through the setters so that they appear under the entry
 * when it is written inside a FormLogXML.
 */
package ca.raltenix.worksheets.domain.xml.portal.result;

import ca.raltenix.worksheets.domain.ProcedureLogEntry;
import ca.raltenix.worksheets.util.DateUtils;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

// --------------------------------------------------------------------------------------------
@Root(name = "entry")
public class FormLogEntryXML {

// ============================================================================================    
	@Attribute(name = "id")
	private String instanceId;
	
	@Attribute(name = "date")
	private String entryDate;
	
	@Attribute(name = "username")
	private String username;
	
	/**
	 * Optional and boxed, so an entry with no checklist item can leave the attribute out instead
	 * of writing zero.
	 */
	@Attribute(name = "checklist-item-id", required = false)
	private Long checklistItemId;
	
	/**
	 * Both lists are inline and optional, so their elements sit directly under the entry element,
	 * and a null list writes nothing.
	 */
	@ElementList(inline = true, required = false)
	private List<TemperatureReadGroupXML> temperatureReadGroups;

	@ElementList(inline = true, required = false)
	private List<ChecklistItemStateXML> checklistItemStates;
	
// ============================================================================================
	public FormLogEntryXML() { }
	
	/**
	 * Copies only the scalar fields; both lists stay null here.
	 */
	public FormLogEntryXML(ProcedureLogEntry procedureLogEntry) {
		this.instanceId = procedureLogEntry.getInstanceId();
		this.entryDate = DateUtils.formatDateAsISO(procedureLogEntry.getEntryDateMillis());
		this.username = procedureLogEntry.getUsername();
		this.checklistItemId = procedureLogEntry.getChecklistItemId();
	}

// ============================================================================================	
	@Override
	public String toString() {
	    // Null lists print as empty arrays, unlike in FSMResult, so this text does not tell an
	    // unset list from an empty one.
	    return new ToStringBuilder(this)
	        .append("instanceId", instanceId)
	        .append("entryDate", entryDate)
	        .append("username", username)
	        .append("checklistItemId", checklistItemId)
	        .append("temperatureReadGroups", temperatureReadGroups == null ? new Object[0] : temperatureReadGroups.toArray())
	        .append("checklistItemStates", checklistItemStates == null ? new Object[0] : checklistItemStates.toArray())
	        .toString();
	}
	
// ============================================================================================	
    public void setTemperatureReadGroups(List<TemperatureReadGroupXML> temperatureReadGroups) {
        this.temperatureReadGroups = temperatureReadGroups;
    }

    public void setChecklistItemStates(List<ChecklistItemStateXML> checklistItemStates) {
        this.checklistItemStates = checklistItemStates;
    }

    /**
     * Replaces the value the constructor took from the ProcedureLogEntry.
     */
    public void setChecklistItemId(Long checklistItemId) {
        this.checklistItemId = checklistItemId;
    }
	
} // End of public class FormLogEntryXML
// --------------------------------------------------------------------------------------------
