// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator;

/**
 * What the studio knows of an operator from the plug-in's operator descriptor.
 */
public class OperatorDescription {

	private final String key;

	public OperatorDescription(String key) {
		this.key = key;
	}
}
