// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection.configuration;

public class ConfigurationParameterBuilder {

	private final String name;

	public ConfigurationParameterBuilder(String name) {
		this.name = name;
	}

	public ConfigurationParameter build() {
		return new ConfigurationParameter(name);
	}
}
