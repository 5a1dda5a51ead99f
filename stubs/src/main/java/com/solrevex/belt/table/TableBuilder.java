// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.belt.table;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Columns keep insertion order, a repeated label overwrites the earlier column, and build ignores
 * its context.
 */
public final class TableBuilder {

	private final int height;
	private final Map<String, Column> columns = new LinkedHashMap<>();

	TableBuilder(int height) {
		this.height = height;
	}

	public TableBuilder add(String label, Column column) {
		columns.put(label, column);
		return this;
	}

	public TableBuilder replace(String label, Column column) {
		columns.replace(label, column);
		return this;
	}

	public Table build(Context context) {
		return new Table(new ArrayList<>(columns.keySet()), new ArrayList<>(columns.values()), height);
	}
}
