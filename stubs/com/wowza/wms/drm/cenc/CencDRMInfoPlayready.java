// Stand-in for the media server's API, so that the module builds and runs outside the server.
package com.wowza.wms.drm.cenc;

import com.wowza.wms.drm.playready.PlayReadyKeyInfo;

public class CencDRMInfoPlayready {
	private PlayReadyKeyInfo playReadyKeyInfo;

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}
}
