// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection.util;

import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConfigurationParameterBuilder;

public final class ParameterUtility {

	private ParameterUtility() {
	}

	/**
	 * A builder of a parameter with that name and no value.
	 */
	public static ConfigurationParameterBuilder getCPBuilder(String name) {
		return new ConfigurationParameterBuilder(name);
	}

	public static boolean isValueSet(ConfigurationParameter parameter) {
		return parameter != null && parameter.getValue() != null && !parameter.getValue().isEmpty();
	}
}
