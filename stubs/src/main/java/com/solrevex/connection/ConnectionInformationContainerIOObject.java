// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection;

/**
 * A connection as it travels between operators.
 */
public class ConnectionInformationContainerIOObject {

	private final ConnectionInformation connectionInformation;

	public ConnectionInformationContainerIOObject(ConnectionInformation connectionInformation) {
		this.connectionInformation = connectionInformation;
	}

	public ConnectionInformation getConnectionInformation() {
		return connectionInformation;
	}

	@Override
	public String toString() {
		return connectionInformation.getConfiguration().toString();
	}
}
