// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection.configuration;

import java.util.Collections;
import java.util.Map;

/**
 * A connection's name, type and settings, each setting stored under "group.name".
 */
public class ConnectionConfiguration {

	private final String name;
	private final String type;
	private final Map<String, ConfigurationParameter> parameters;

	ConnectionConfiguration(String name, String type, Map<String, ConfigurationParameter> parameters) {
		this.name = name;
		this.type = type;
		this.parameters = parameters;
	}

	public String getType() {
		return type;
	}

	public ConfigurationParameter getParameter(String key) {
		return parameters.get(key);
	}

	public Map<String, ConfigurationParameter> getParameters() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name + " (" + type + ")");
		parameters.forEach((key, parameter) -> text.append(' ').append(key).append('=').append(parameter.getValue()));
		return text.toString();
	}
}
