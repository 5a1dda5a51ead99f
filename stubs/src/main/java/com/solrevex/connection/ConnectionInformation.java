// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;

public class ConnectionInformation {

	private final ConnectionConfiguration configuration;

	ConnectionInformation(ConnectionConfiguration configuration) {
		this.configuration = configuration;
	}

	public ConnectionConfiguration getConfiguration() {
		return configuration;
	}
}
