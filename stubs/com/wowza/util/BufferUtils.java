// Stand-in for the media server's API, so that the module builds and runs outside the server.
package com.wowza.util;

import java.util.HexFormat;

public class BufferUtils {
	public static byte[] decodeHexString(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
