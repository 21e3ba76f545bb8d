/*
 * Writes one checklist item's state as a checklist-item-state element with an optional value
 * attribute, for the results sent to the portal. Without strict=false, reading one with unknown
 * content fails.
 */
package ca.raltenix.worksheets.domain.xml.portal.result;

import ca.raltenix.worksheets.domain.ChecklistItemState;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

// --------------------------------------------------------------------------------------------
@Root(name = "checklist-item-state")
public class ChecklistItemStateXML {

// ============================================================================================
	@Attribute(name = "value", required = false)
	private String value;

// ============================================================================================
	public ChecklistItemStateXML() { }

	/**
	 * Copies only the state's value from the domain object; the empty constructor lets Simple
	 * build an instance when reading.
	 */
	public ChecklistItemStateXML(ChecklistItemState checklistItemState) {
		this.value = checklistItemState.getChecklistItemStateValue();
	}

// ============================================================================================
	@Override
	public String toString() {
	    // Prints only the value, null when the state had none.
	    return new ToStringBuilder(this)
	        .append("value", value)
	        .toString();
	}

} // End of public class ChecklistItemStateXML
// --------------------------------------------------------------------------------------------
