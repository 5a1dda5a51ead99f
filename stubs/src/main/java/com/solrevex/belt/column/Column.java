// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.belt.column;

/**
 * One column of a table: its type and its cells, null standing for a missing cell.
 */
public final class Column {

	public enum Type {
		NOMINAL, DATE_TIME, REAL, BOOLEAN
	}

	private final Type type;
	private final Object[] cells;

	public Column(Type type, Object[] cells) {
		this.type = type;
		this.cells = cells;
	}

	public Type type() {
		return type;
	}

	public int size() {
		return cells.length;
	}

	public Object get(int row) {
		return cells[row];
	}
}
