// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.belt.table;

import com.solrevex.belt.column.Column;

import java.util.List;

/**
 * A table of named columns of equal height.
 */
public final class Table {

	private final List<String> labels;
	private final List<Column> columns;
	private final int height;

	Table(List<String> labels, List<Column> columns, int height) {
		this.labels = List.copyOf(labels);
		this.columns = List.copyOf(columns);
		this.height = height;
	}

	public int height() {
		return height;
	}

	public int width() {
		return columns.size();
	}

	public List<String> labels() {
		return labels;
	}

	public Column column(int index) {
		return columns.get(index);
	}

	public Column column(String label) {
		return columns.get(labels.indexOf(label));
	}

	public Transformer transform(int index) {
		return new Transformer(columns.get(index));
	}

	/**
	 * The column names, then one line a row; a missing cell prints as "?".
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(String.join("\t", labels));
		for (int row = 0; row < height; row++) {
			text.append('\n');
			for (int i = 0; i < columns.size(); i++) {
				Object cell = columns.get(i).get(row);
				text.append(i == 0 ? "" : "\t").append(cell == null ? "?" : cell);
			}
		}
		return text.toString();
	}
}
