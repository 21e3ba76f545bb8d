/*
 * Reads the text body of a message element into one string, which the portal sends as the error
 * text of a failed result.
 */
package ca.raltenix.worksheets.domain.xml.portal.result;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

// --------------------------------------------------------------------------------------------
/**
 * The portal's error text in a failed result response, e.g. <message>text</message>.
 */
@Root(name = "message")
public class FSMResponseMessage {

// ============================================================================================
	@Text(required = false)
	private String message;

// ============================================================================================
	@Override
	public String toString() {
	    // Prints the message text, null when none was read.
	    return new ToStringBuilder(this)
	        .append("message", message)
	        .toString();
	}

// ============================================================================================
	public String getMessage() {
        // May be null because the text is not required.
        return message;
    }

} // End of public class FSMResponseMessage
// --------------------------------------------------------------------------------------------
