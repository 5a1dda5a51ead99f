// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator.ports;

import com.solrevex.operator.UserError;

public abstract class Port {

	private final String name;
	private Object data;

	Port(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void deliver(Object data) {
		this.data = data;
	}

	public <T> T getData(Class<T> type) throws UserError {
		if (!type.isInstance(data)) {
			throw new UserError(null, "port_data_missing", name, type.getSimpleName());
		}
		return type.cast(data);
	}
}
