// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.belt.buffer;

import com.solrevex.belt.column.Column;

/**
 * Fills the cells of one column; a cell never set stays missing.
 */
public class Buffer {

	private final Column.Type type;
	final Object[] cells;

	public Buffer(Column.Type type, Object[] cells) {
		this.type = type;
		this.cells = cells;
	}

	public Column toColumn() {
		return new Column(type, cells.clone());
	}
}
