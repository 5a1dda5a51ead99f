// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.parameter;

public class ParameterTypeBoolean extends ParameterType {

	public ParameterTypeBoolean(String key, String description, boolean defaultValue) {
		this(key, description, defaultValue, false);
	}

	public ParameterTypeBoolean(String key, String description, boolean defaultValue, boolean expert) {
		super(key, description, defaultValue);
	}
}
