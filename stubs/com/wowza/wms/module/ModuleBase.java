// Stand-in for the media server's API, so that the module builds and runs outside the server.
// The logger prints info lines to standard output and error lines to standard error.
package com.wowza.wms.module;

public class ModuleBase {
	private static final Logger LOGGER = new Logger();

	public static Logger getLogger() {
		return LOGGER;
	}

	public static class Logger {
		public void info(String message) {
			System.out.println("INFO " + message);
		}

		public void error(String message) {
			System.err.println("ERROR " + message);
		}
	}
}
