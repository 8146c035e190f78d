// Stand-in for the media server's API, so that the module builds and runs outside the server.
package com.wowza.wms.httpstreamer.mpegdashstreaming.file;

public interface IHTTPStreamerMPEGDashIndex {
}
