/*
 * Receives the reply to an fsm-result upload. Simple XML fills it from the fsm-result-response
 * root, reading a required success flag, any number of inline log-response elements and an
 * optional message element. Callers read the outcome through the getters, and the setters let code
 * assemble a response without parsing.
 */
package ca.raltenix.worksheets.domain.xml.portal.result;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

// --------------------------------------------------------------------------------------------
@Namespace(reference = "http://www.check-it.ca/schema/fsm-result-response")
@Root(name = "fsm-result-response")
public class FSMResultResponse {
	
// ============================================================================================
    @Attribute(name = "success")
    private boolean success;
    
    /**
     * Not required, so a reply without log-response elements still parses, and this field can stay
     * null.
     */
    @ElementList(inline = true, required = false)
    private List<LogResponseXML> logResponses;
    
    /**
     * Also optional: a reply with no message element leaves this null.
     */
    @Element(required = false)
    private FSMResponseMessage message;
    
// ============================================================================================
	@Override
	public String toString() {
	    // A null list prints as null rather than as an empty array, so a missing list can be told
	    // apart from an empty one.
	    return new ToStringBuilder(this)
	        .append("logResponses", logResponses == null ? null : logResponses.toArray())
	        .append("success", success)
	        .append("message", message)
	        .toString();
	}

// ============================================================================================
	public boolean isSuccess() {
        // Maps the required success attribute; it is false until parsing or setSuccess sets it.
        return success;
    } // End of public boolean isSuccess()
	
	public List<LogResponseXML> getLogResponses() {
        // Returns the stored list itself, not a copy, and can return null.
        return logResponses;
    } // End of public List<LogResponseXML> getLogResponses()
	
// ============================================================================================
	public FSMResponseMessage getMessage() {
        return message;
    } // End of public FSMResponseMessage getMessage()
	
	public void setMessage(FSMResponseMessage message) {
        this.message = message;
    } // End of public void setMessage(FSMResponseMessage message)

// ============================================================================================
    public void setSuccess(boolean success) {
        this.success = success;
    } // End of public void setSuccess(boolean success)

    public void setLogResponses(List<LogResponseXML> logResponses) {
        this.logResponses = logResponses;
    } // End of public void setLogResponses(List<LogResponseXML> logResponses)
	
} // End of public class FSMResultResponse
// --------------------------------------------------------------------------------------------
