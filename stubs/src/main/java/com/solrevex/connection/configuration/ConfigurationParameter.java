// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection.configuration;

/**
 * One setting of a connection. An injected value is a reference that a value provider resolves at run time.
 */
public class ConfigurationParameter {

	private final String name;
	private String value;
	private boolean injected;

	ConfigurationParameter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isInjected() {
		return injected;
	}

	public void setInjected(boolean injected) {
		this.injected = injected;
	}
}
