// Stand-in for the media server's API, so that the module builds and runs outside the server.
// The application instance "_definst_" of an application in the VHost "_defaultVHost_".
package com.wowza.wms.application;

public class ApplicationInstance implements IApplicationInstance {
	private final String applicationName;
	private final String vhostHomePath;
	private final WMSProperties properties;

	public ApplicationInstance(String applicationName, String vhostHomePath, WMSProperties properties) {
		this.applicationName = applicationName;
		this.vhostHomePath = vhostHomePath;
		this.properties = properties;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getName() {
		return "_definst_";
	}

	public Application getApplication() {
		return () -> applicationName;
	}

	public VHost getVHost() {
		return new VHost() {
			public String getName() {
				return "_defaultVHost_";
			}

			public String getHomePath() {
				return vhostHomePath;
			}
		};
	}
}
