// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator.ports;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Ports<T extends Port> {

	private final Map<String, T> ports = new LinkedHashMap<>();

	T add(T port) {
		ports.put(port.getName(), port);
		return port;
	}

	public T getPortByName(String name) {
		return ports.get(name);
	}
}
