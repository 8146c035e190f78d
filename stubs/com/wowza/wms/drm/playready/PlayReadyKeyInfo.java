// Stand-in for the media server's API, so that the module builds and runs outside the server.
package com.wowza.wms.drm.playready;

public class PlayReadyKeyInfo {
	private String licenseURL;
	private byte[] checksum;
	private byte[] keyId;
	private byte[] contentKey;

	public void setLicenseURL(String licenseURL) {
		this.licenseURL = licenseURL;
	}

	public void setChecksum(byte[] checksum) {
		this.checksum = checksum;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public void setContentKey(byte[] contentKey) {
		this.contentKey = contentKey;
	}

	public String getLicenseURL() {
		return licenseURL;
	}

	public byte[] getChecksum() {
		return checksum;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public byte[] getContentKey() {
		return contentKey;
	}
}
