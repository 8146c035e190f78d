package com.minoza.wowza;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * Text conversions that MinozaIntegration uses for key ids, signing values and the key service's
 * response.
 */
public class MinozaIntegrationUtilities {

	public static String stringToBase64(String text) {
		return Base64.encodeBase64String(text.getBytes(StandardCharsets.UTF_8));
	}
	
	public static String hexToBase64(String hex) throws DecoderException {
		return Base64.encodeBase64String(Hex.decodeHex(hex));
	}
	
	/**
	 * True for a well-formed absolute URL with a host, such as http://127.0.0.1:8090/api.
	 */
	public static boolean isUrlFormatValid(String url) {
		try {
			URI uri = new URI(url);
			uri.toURL();
			return uri.getHost() != null;
		} catch(Exception ex) {
			return false;
		}
	}
	
	/**
	 * Strips quotes, braces, brackets and surrounding white space from a value cut out of the
	 * response JSON. Colons inside the value are kept.
	 */
	public static String removeJsonBracketsAndSeparators(String jsonValue) {
		return jsonValue.replaceAll("[\"{}\\[\\]]", "").trim();
	}
	
	/**
	 * Formats the 32 hex digits of a big-endian key id, with or without dashes, as GUID text
	 * 8-4-4-4-12.
	 */
	public static String bigEndianGuidHexToGuidString(String keyIdAsHex) {
		String hex = keyIdAsHex.replace("-", "");
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
				+ hex.substring(16, 20) + "-" + hex.substring(20);
	}
}
