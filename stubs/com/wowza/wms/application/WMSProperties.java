// Stand-in for the media server's API, so that the module builds and runs outside the server.
// The application's properties, loaded as a java.util.Properties file.
package com.wowza.wms.application;

import java.util.Properties;

public class WMSProperties extends Properties {
	public String getPropertyStr(String name, String defaultValue) {
		return getProperty(name, defaultValue);
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue) {
		String value = getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
