// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.belt.buffer;

import com.solrevex.belt.column.Column;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public final class DateTimeBuffer extends Buffer {

	private final boolean subSecondPrecision;

	DateTimeBuffer(int length, boolean subSecondPrecision) {
		super(Column.Type.DATE_TIME, new Object[length]);
		this.subSecondPrecision = subSecondPrecision;
	}

	public void set(int index, Instant value) {
		cells[index] = subSecondPrecision ? value : value.truncatedTo(ChronoUnit.SECONDS);
	}
}
