package com.youku.common.http;

/**
 * One query parameter value: its raw bytes, whether they are all ASCII, and the decoded value once
 * it has been decoded.
 */
public class Parameter {

	private byte[] data = null;

	/**
	 * Starts true, so a parameter counts as all ASCII until something sets this false.
	 */
	private boolean ascii = true;

	private String value = null;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public boolean isAscii() {
		return ascii;
	}

	public void setAscii(boolean ascii) {
		this.ascii = ascii;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
