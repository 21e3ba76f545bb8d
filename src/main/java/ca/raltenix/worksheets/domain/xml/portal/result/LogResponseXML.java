/*
 * Maps one log-response element to the log's instance id and a success flag. Both attributes are
 * required, so Simple rejects the element when either is missing.
 */
package ca.raltenix.worksheets.domain.xml.portal.result;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

// --------------------------------------------------------------------------------------------
/**
 * The portal's answer for one uploaded log, named by the log's instance id.
 */
@Root(name = "log-response")
public class LogResponseXML {

// ============================================================================================
	@Attribute(name = "id")
	private String instanceId;

	/**
	 * Read from the attribute's true or false text.
	 */
	@Attribute(name = "success")
	private boolean success;

// ============================================================================================
	@Override
	public String toString() {
	    return new ToStringBuilder(this)
	        .append("instanceId", instanceId)
	        .append("success", success)
	        .toString();
	}

// ============================================================================================
	public String getInstanceId() {
        // Kept as a string, matching the uploaded log's instance id as the portal echoes it.
        return instanceId;
    }

	/**
	 * False means the portal did not accept that log.
	 */
	public boolean isSuccess() {
        return success;
    }

} // End of public class LogResponseXML
// --------------------------------------------------------------------------------------------
