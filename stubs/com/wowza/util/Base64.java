// Stand-in for the media server's API, so that the module builds and runs outside the server.
package com.wowza.util;

public class Base64 {
	public static byte[] decode(String base64) {
		return java.util.Base64.getDecoder().decode(base64);
	}
}
