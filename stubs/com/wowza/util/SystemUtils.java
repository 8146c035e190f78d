// Stand-in for the media server's API, so that the module builds and runs outside the server.
package com.wowza.util;

import java.util.Map;

public class SystemUtils {
	/** Replaces each ${name} in the text with its value from the map. */
	public static String expandEnvironmentVariables(String text, Map<String, String> variables) {
		for (Map.Entry<String, String> variable : variables.entrySet()) {
			text = text.replace("${" + variable.getKey() + "}", variable.getValue());
		}
		return text;
	}
}
