package ca.raltenix.worksheets.exception;

import java.io.IOException;

/**
 * Unchecked wrapper for a failed file read or write, so it can leave a transaction callback.
 */
public class FileRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 3920584311087425561L;

	/**
	 * The IOException stays reachable through getCause for callers that unwrap it.
	 */
	public FileRuntimeException(IOException cause) {
		super(cause);
	}
}
