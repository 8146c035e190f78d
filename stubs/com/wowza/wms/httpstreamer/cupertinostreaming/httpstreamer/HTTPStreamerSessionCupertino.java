// Stand-in for the media server's API, so that the module builds and runs outside the server.
package com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.wowza.wms.httpstreamer.model.HTTPStreamerSessionBase;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase {
	public HTTPStreamerSessionCupertino(String streamName) {
		super(streamName);
	}
}
