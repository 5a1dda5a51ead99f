// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.adaption.belt;

import com.solrevex.belt.table.Table;

/**
 * A table as it travels between operators.
 */
public class IOTable {

	private final Table table;

	public IOTable(Table table) {
		this.table = table;
	}

	public Table getTable() {
		return table;
	}

	@Override
	public String toString() {
		return table.toString();
	}
}
