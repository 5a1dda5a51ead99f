// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.belt.util;

import com.solrevex.belt.execution.Context;

public final class Belt {

	private static final Context DEFAULT_CONTEXT = new Context();

	private Belt() {
	}

	public static Context defaultContext() {
		return DEFAULT_CONTEXT;
	}
}
