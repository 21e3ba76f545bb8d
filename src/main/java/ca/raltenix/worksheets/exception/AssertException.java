package ca.raltenix.worksheets.exception;

/**
 * Unchecked exception for a state the code asserts cannot happen, such as an update that found no
 * row to change.
 */
public class AssertException extends RuntimeException {
	private static final long serialVersionUID = -2781395710234518436L;

	/**
	 * Carries only a message; there is no constructor that takes a cause.
	 */
	public AssertException(String detailMessage) {
		super(detailMessage);
	}
}
