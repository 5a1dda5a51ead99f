// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.belt.column;

public final class Columns {

	private Columns() {
	}

	/**
	 * A cell equal to the positive value becomes true, any other value false; a missing cell stays missing.
	 */
	public static Column toBoolean(Column column, String positiveValue) {
		Object[] cells = new Object[column.size()];
		for (int i = 0; i < cells.length; i++) {
			Object cell = column.get(i);
			cells[i] = cell == null ? null : positiveValue.equals(cell);
		}
		return new Column(Column.Type.BOOLEAN, cells);
	}
}
