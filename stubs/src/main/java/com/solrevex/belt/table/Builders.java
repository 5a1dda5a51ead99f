// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.belt.table;

public final class Builders {

	private Builders() {
	}

	public static TableBuilder newTableBuilder(int height) {
		return new TableBuilder(height);
	}

	/**
	 * A builder that starts with the columns of the given table.
	 */
	public static TableBuilder newTableBuilder(Table table) {
		TableBuilder builder = new TableBuilder(table.height());
		for (int i = 0; i < table.width(); i++) {
			builder.add(table.labels().get(i), table.column(i));
		}
		return builder;
	}
}
