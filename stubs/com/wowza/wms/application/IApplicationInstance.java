// Stand-in for the media server's API, so that the module builds and runs outside the server.
package com.wowza.wms.application;

public interface IApplicationInstance {
	interface Application {
		String getName();
	}

	interface VHost {
		String getName();
		String getHomePath();
	}

	WMSProperties getProperties();
	String getName();
	Application getApplication();
	VHost getVHost();
}
