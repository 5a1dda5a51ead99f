/*
 * Registers the OPC-UA connection handler with the platform's connection handler registry when the
 * plugin starts. The GUI, final-check and plugin-manager hooks do nothing.
 */
package com.solrevex.extension.opcua_connector;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.extension.opcua_connector.connection.OPCUAConnectionHandler;
import com.solrevex.gui.MainFrame;

public final class PluginInitOPCUA_Connector {

	public static final String OPC_UA_NAMESPACE = "opc-ua_connector";

	private PluginInitOPCUA_Connector() {
		// Nothing to do
	}

	public static void initPlugin() {
		// Register connection handler
		OPCUAConnectionHandler opcuaConnectionHandler = OPCUAConnectionHandler.getInstance();
		ConnectionHandlerRegistry.getInstance().registerHandler(opcuaConnectionHandler);

	}

	public static void initGui(final MainFrame mainframe) {

	}

	public static void initFinalChecks() {
		//Nothing to do
	}

	public static void initPluginManager() {
		//Nothing to do
	}

}
