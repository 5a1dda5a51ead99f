// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection.configuration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys each parameter as group.name in insertion order; withDescription discards its argument.
 */
public class ConnectionConfigurationBuilder {

	private final String name;
	private final String type;
	private final Map<String, ConfigurationParameter> parameters = new LinkedHashMap<>();

	public ConnectionConfigurationBuilder(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public ConnectionConfigurationBuilder withDescription(String description) {
		return this;
	}

	public ConnectionConfigurationBuilder withKeys(String group, List<ConfigurationParameter> groupParameters) {
		for (ConfigurationParameter parameter : groupParameters) {
			parameters.put(group + "." + parameter.getName(), parameter);
		}
		return this;
	}

	public ConnectionConfiguration build() {
		return new ConnectionConfiguration(name, type, parameters);
	}
}
