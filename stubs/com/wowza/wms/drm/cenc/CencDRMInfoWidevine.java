// Stand-in for the media server's API, so that the module builds and runs outside the server.
package com.wowza.wms.drm.cenc;

public class CencDRMInfoWidevine {
	private String systemId;
	private byte[] psshData;

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public void setPsshData(byte[] psshData) {
		this.psshData = psshData;
	}

	public String getSystemId() {
		return systemId;
	}

	public byte[] getPsshData() {
		return psshData;
	}
}
