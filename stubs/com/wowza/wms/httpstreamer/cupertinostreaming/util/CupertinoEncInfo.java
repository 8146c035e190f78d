// Stand-in for the media server's API, so that the module builds and runs outside the server.
// Holds the key settings that the module sets on an HLS chunk; method 0 means none yet.
package com.wowza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoEncInfo {
	private int encMethod;
	private String encUrl;
	private byte[] encKeyBytes;
	private byte[] encIVBytes;
	private boolean encIVBytesInChunklist;
	private String encKeyFormat;
	private String encKeyFormatVersion;

	public int getEncMethod() {
		return encMethod;
	}

	public void setEncMethod(int encMethod) {
		this.encMethod = encMethod;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public void setEncKeyBytes(byte[] encKeyBytes) {
		this.encKeyBytes = encKeyBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes) {
		this.encIVBytes = encIVBytes;
	}

	public void setEncIVBytesInChunklist(boolean encIVBytesInChunklist) {
		this.encIVBytesInChunklist = encIVBytesInChunklist;
	}

	public void setEncKeyFormat(String encKeyFormat) {
		this.encKeyFormat = encKeyFormat;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion) {
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public byte[] getEncKeyBytes() {
		return encKeyBytes;
	}

	public byte[] getEncIVBytes() {
		return encIVBytes;
	}

	public String getEncKeyFormat() {
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion() {
		return encKeyFormatVersion;
	}
}
