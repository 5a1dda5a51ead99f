// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.tools;

import java.util.logging.Logger;

public final class LogService {

	private LogService() {
	}

	public static Logger getRoot() {
		return Logger.getLogger("com.solrevex");
	}
}
