// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.belt.table;

import com.solrevex.belt.buffer.Buffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;

import java.util.function.ToDoubleFunction;

/**
 * Turns the cells of one column into the cells of a new one; missing cells stay missing.
 */
public final class Transformer {

	private final Column column;

	Transformer(Column column) {
		this.column = column;
	}

	public <T> Buffer applyObjectToReal(Class<T> type, ToDoubleFunction<T> function, Context context) {
		Object[] cells = new Object[column.size()];
		for (int i = 0; i < cells.length; i++) {
			Object cell = column.get(i);
			cells[i] = cell == null ? null : function.applyAsDouble(type.cast(cell));
		}
		return new Buffer(Column.Type.REAL, cells);
	}
}
