/*
 * Read-only holder for a packet header byte array and a length; the array is stored as given.
 */
package ca.raltenix.worksheets.support;

public class PacketInfo {

	private byte[] header;
	
	private int length;

	public PacketInfo(byte[] header, int length) {
		super();
		this.header = header;
		this.length = length;
	}

	public byte[] getHeader() {
		return header;
	}

	public int getLength() {
		return length;
	}
}
