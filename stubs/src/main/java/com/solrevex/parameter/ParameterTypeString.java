// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.parameter;

public class ParameterTypeString extends ParameterType {

	public ParameterTypeString(String key, String description, String defaultValue, boolean expert) {
		super(key, description, defaultValue);
	}
}
