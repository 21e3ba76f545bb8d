/*
 * Runtime exception for a communication failure that carries the address of the host involved,
 * readable through getHostAddress, alongside the usual message and cause.
 */
package ca.raltenix.worksheets.exception;

public class CommunicationException extends RuntimeException {
	private static final long serialVersionUID = 8064479411983783755L;
	/**
	 * Every constructor sets this except the no-argument one, which leaves it null.
	 */
	private String hostAddress;
	
	public CommunicationException() {
		super();
	}
	
	public CommunicationException(String detailMessage, Throwable throwable, String hostAddress) {
		super(detailMessage, throwable);
		this.hostAddress = hostAddress;
	}
	
	public CommunicationException(String detailMessage, String hostAddress) {
		super(detailMessage);
		this.hostAddress = hostAddress;
	}
	
	public CommunicationException(Throwable throwable, String hostAddress) {
		super(throwable);
		this.hostAddress = hostAddress;
	}
	
	public String getHostAddress() {
		return hostAddress;
	}
}
