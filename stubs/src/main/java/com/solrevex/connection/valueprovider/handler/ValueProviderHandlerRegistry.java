// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection.valueprovider.handler;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.operator.Operator;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the values of a connection's settings. No value providers exist here, so each setting resolves to its
 * own value.
 */
public final class ValueProviderHandlerRegistry {

	private static final ValueProviderHandlerRegistry INSTANCE = new ValueProviderHandlerRegistry();

	public static ValueProviderHandlerRegistry getInstance() {
		return INSTANCE;
	}

	public Map<String, String> injectValues(ConnectionInformation connection, Operator operator, boolean onlyEncrypted) {
		Map<String, String> values = new HashMap<>();
		connection.getConfiguration().getParameters().forEach((key, parameter) -> values.put(key, parameter.getValue()));
		return values;
	}
}
