// Stand-in for the media server's API, so that the module builds and runs outside the server.
package com.wowza.wms.httpstreamer.cupertinostreaming.file;

public interface IHTTPStreamerCupertinoIndex {
}
