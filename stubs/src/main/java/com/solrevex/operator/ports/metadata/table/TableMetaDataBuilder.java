// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.belt.column.Column;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.SetRelation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TableMetaDataBuilder {

	private final Map<String, Column.Type> columns = new LinkedHashMap<>();

	public TableMetaDataBuilder(int rows) {
	}

	public TableMetaDataBuilder addNominal(String name, Set<String> values, SetRelation relation, MDInteger missings) {
		columns.put(name, Column.Type.NOMINAL);
		return this;
	}

	public TableMetaDataBuilder addDateTime(String name, Set<String> values, SetRelation relation, MDInteger missings) {
		columns.put(name, Column.Type.DATE_TIME);
		return this;
	}

	public TableMetaData build() {
		return new TableMetaData(columns);
	}
}
