/*
 * Holds one device's batch of procedure logs as the fsm-result XML root that Simple XML writes.
 * The device id is an attribute, and each FormLogXML is written inline as a sibling element with
 * no wrapper. Callers build instances through the two-argument constructor, and the no-argument
 * one serves the serializer.
 */
package ca.raltenix.worksheets.domain.xml.portal.result;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

// --------------------------------------------------------------------------------------------
@Namespace(reference = "http://www.check-it.ca/schema/fsm-result")
@Root(name = "fsm-result")
public class FSMResult {
    
// ============================================================================================    
    @Attribute(name = "device-id")
    private String deviceId;
    
    /**
     * Inline, so each log element appears directly under the root. Element lists are required by
     * default.
     */
    @ElementList(inline = true)
    private List<FormLogXML> procedureLogs;

// ============================================================================================    
	public FSMResult() { }
	
	/**
	 * Stores the caller's list as it is, so later changes to that list show up in this result and
	 * its output.
	 */
	public FSMResult(String deviceId, List<FormLogXML> procedureLogs) {
        this.deviceId = deviceId;
        this.procedureLogs = procedureLogs;
    }
	
// ============================================================================================	
    public boolean isEmpty() {
        // Looks only at the log list, so a result that has a device id but no logs still counts as
        // empty.
        return procedureLogs.isEmpty();
    }

// ============================================================================================	
	@Override
	public String toString() {
		// The list is turned into an array so that each log's own toString appears in the text.
		return new ToStringBuilder(this)
        .append("procedureLogs", procedureLogs == null ? null : procedureLogs.toArray())
        .append("deviceId", deviceId)
        .toString();
	}
	
} // End of public class FSMResult
// --------------------------------------------------------------------------------------------
