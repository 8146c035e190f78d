// Stand-in for the media server's API, so that the module builds and runs outside the server.
// A viewer's session for one stream; it records whether it was rejected and shut down.
package com.wowza.wms.httpstreamer.model;

public class HTTPStreamerSessionBase implements IHTTPStreamerSession {
	private final String streamName;
	private boolean rejected;
	private boolean shutdown;

	public HTTPStreamerSessionBase(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamName() {
		return streamName;
	}

	public void rejectSession() {
		rejected = true;
	}

	public void shutdown() {
		shutdown = true;
	}

	public boolean isRejected() {
		return rejected;
	}

	public boolean isShutdown() {
		return shutdown;
	}
}
