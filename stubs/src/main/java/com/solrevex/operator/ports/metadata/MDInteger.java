// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator.ports.metadata;

/**
 * A count known only at run time, such as the number of missing values.
 */
public final class MDInteger {

	public static MDInteger newUnknown() {
		return new MDInteger();
	}
}
