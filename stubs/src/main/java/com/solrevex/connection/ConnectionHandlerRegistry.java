// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection;

import java.util.HashMap;
import java.util.Map;

public final class ConnectionHandlerRegistry {

	private static final ConnectionHandlerRegistry INSTANCE = new ConnectionHandlerRegistry();

	private final Map<String, ConnectionHandler> handlers = new HashMap<>();

	public static ConnectionHandlerRegistry getInstance() {
		return INSTANCE;
	}

	public void registerHandler(ConnectionHandler handler) {
		handler.initialize();
		handlers.put(handler.getType(), handler);
	}

	public ConnectionHandler getHandler(String type) {
		return handlers.get(type);
	}
}
