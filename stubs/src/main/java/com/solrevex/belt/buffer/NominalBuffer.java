// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.belt.buffer;

import com.solrevex.belt.column.Column;

public final class NominalBuffer extends Buffer {

	NominalBuffer(int length) {
		super(Column.Type.NOMINAL, new Object[length]);
	}

	public void set(int index, String value) {
		cells[index] = value;
	}
}
