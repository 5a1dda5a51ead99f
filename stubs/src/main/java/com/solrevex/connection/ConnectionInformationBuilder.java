// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;

public class ConnectionInformationBuilder {

	private final ConnectionConfiguration configuration;

	public ConnectionInformationBuilder(ConnectionConfiguration configuration) {
		this.configuration = configuration;
	}

	public ConnectionInformation build() {
		return new ConnectionInformation(configuration);
	}
}
