// Stand-in for the media server's API, so that the module builds and runs outside the server.
package com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.wowza.wms.httpstreamer.model.HTTPStreamerSessionBase;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase {
	public HTTPStreamerSessionMPEGDash(String streamName) {
		super(streamName);
	}
}
