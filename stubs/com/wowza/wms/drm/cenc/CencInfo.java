// Stand-in for the media server's API, so that the module builds and runs outside the server.
// Holds the CENC protection that the module sets on a DASH chunk.
package com.wowza.wms.drm.cenc;

import java.util.LinkedHashMap;
import java.util.Map;

public class CencInfo {
	private int algorithm;
	private String kid;
	private byte[] encKeyBytes;
	private final Map<String, Object> drms = new LinkedHashMap<>();

	public void setAlgorithm(int algorithm) {
		this.algorithm = algorithm;
	}

	public void setKID(String kid) {
		this.kid = kid;
	}

	public void setEncKeyBytes(byte[] encKeyBytes) {
		this.encKeyBytes = encKeyBytes;
	}

	public void addDRM(String name, Object drmInfo) {
		drms.put(name, drmInfo);
	}

	public int getAlgorithm() {
		return algorithm;
	}

	public String getKID() {
		return kid;
	}

	public byte[] getEncKeyBytes() {
		return encKeyBytes;
	}

	public Map<String, Object> getDRMs() {
		return drms;
	}
}
