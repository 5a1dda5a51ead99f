// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.belt.column.Column;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The column names and types that a table will have.
 */
public class TableMetaData {

	private final Map<String, Column.Type> columns;

	TableMetaData(Map<String, Column.Type> columns) {
		this.columns = new LinkedHashMap<>(columns);
	}
}
