// Stand-in for the media server's API, so that the module builds and runs outside the server.
package com.wowza.wms.httpstreamer.model;

public interface IHTTPStreamerSession {
	String getStreamName();
	void rejectSession();
	void shutdown();
}
