// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.belt.buffer;

public final class Buffers {

	private Buffers() {
	}

	public static NominalBuffer nominalBuffer(int length) {
		return new NominalBuffer(length);
	}

	public static DateTimeBuffer dateTimeBuffer(int length, boolean subSecondPrecision) {
		return new DateTimeBuffer(length, subSecondPrecision);
	}
}
