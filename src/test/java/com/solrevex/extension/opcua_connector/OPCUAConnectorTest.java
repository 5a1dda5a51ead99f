/*
 * Drives the OPC UA plug-in end to end. start launches an OPC UA server on a free port, fed from
 * nodes.csv, then initializes the plug-in, takes its connection handler from the registry and
 * builds one shared connection to that server. Each test then either calls the handler directly
 * (validate, test) or runs an operator by key through run. run checks that the connection comes
 * out on port con and returns the table on port exa. The static fields are set only in start, so
 * every test depends on it, and the references the browse test adds to the server's nodes stay
 * there for any test that runs after it.
 */
package com.solrevex.extension.opcua_connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.opcua_connector.Utility.OPCUAHelper;
import com.solrevex.extension.opcua_connector.connection.OPCUAConnectionHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.OpcUaDevice;
import standin.Studio;

/**
 * The plug-in as the studio joins it, against the OPC UA device stand-in serving src/test/resources/nodes.csv.
 */
class OPCUAConnectorTest {

	/**
	 * The only key a new connection holds, as the test at 110 asserts; it is group and name joined
	 * by a dot.
	 */
	private static final String URL_KEY = "opc-ua_config.endpoint_url";
	/**
	 * FROM and TO bound a window in which the history test expects 25 Level values, 0.0 to 24.0.
	 */
	private static final String FROM = "start_date_for_reading_values=2025-12-31 00:00:00";
	private static final String TO = "end_date_for_reading_values=2026-01-03 00:00:00";

	/**
	 * The running server, shut down in stop.
	 */
	private static OpcUaServer device;
	/**
	 * Taken from the registry, so it is only set once initPlugin has registered it.
	 */
	private static ConnectionHandler handler;
	/**
	 * The endpoint with no path; tests append "/plc" or "/" to it.
	 */
	private static String url;
	/**
	 * Handed to every operator that run starts; run asserts that the same object comes out again.
	 */
	private static ConnectionInformationContainerIOObject connection;

	@BeforeAll
	static void start() throws Exception {
		// Must come before the server starts, since the server binds this port.
		int port = freePort();
		device = OpcUaDevice.start(port, Path.of("src/test/resources/nodes.csv"));
		PluginInitOPCUA_Connector.initPlugin();
		handler = ConnectionHandlerRegistry.getInstance().getHandler(OPCUAConnectionHandler.TYPE);
		url = "opc.tcp://localhost:" + port;
		connection = new ConnectionInformationContainerIOObject(newConnection(url));
	}

	@AfterAll
	static void stop() throws Exception {
		// get() waits until the shutdown has finished rather than returning while it is still
		// under way.
		device.shutdown().get();
	}

	/**
	 * Binding port 0 lets the system pick an unused port, and closing the socket frees it again; a
	 * test also uses this to get a port with no listener.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Each call makes a fresh connection through the handler with only the URL set, so tests can
	 * vary the URL without touching the shared connection.
	 */
	private static ConnectionInformation newConnection(String url) {
		ConnectionInformation information = handler.createNewConnectionInformation("device");
		information.getConfiguration().getParameter(URL_KEY).setValue(url);
		return information;
	}

	/** Runs the operator of that key as the studio does and checks that it passes the connection on. */
	private static Table run(String key, String... parameters) throws Exception {
		// Parameters are passed as "key=value" strings, as in the tests below.
		Operator operator = Studio.run(key, connection, parameters);
		assertSame(connection, operator.getOutputPorts().getPortByName("con").getData(Object.class));
		return operator.getOutputPorts().getPortByName("exa").getData(IOTable.class).getTable();
	}

	/**
	 * Copies the cells in row order; a missing cell comes out as null.
	 */
	private static List<Object> cells(Column column) {
		List<Object> cells = new ArrayList<>();
		for (int i = 0; i < column.size(); i++) {
			cells.add(column.get(i));
		}
		return cells;
	}

	@Test
	void startRegistersTheHandlerWhoseNewConnectionHoldsTheEndpointKey() {
		// The registry gives back the handler's singleton, not a second instance.
		assertSame(OPCUAConnectionHandler.getInstance(), handler);
		ConnectionInformation information = handler.createNewConnectionInformation("new");
		assertEquals(OPCUAConnectionHandler.TYPE, information.getConfiguration().getType());
		assertEquals(List.of(URL_KEY), List.copyOf(information.getConfiguration().getParameters().keySet()));
	}

	@Test
	void validateChecksTheUrlUnlessInjected() {
		// An opc.tcp URL with a host, a port and a path is accepted.
		assertTrue(handler.validate(newConnection("opc.tcp://plc.example:4840/line1")).isSuccess());
		ValidationResult empty = handler.validate(newConnection(""));
		assertFalse(empty.isSuccess());
		assertEquals("URL cannot be empty", empty.getMessage());
		// The ftp scheme is refused, and the reason is filed under URL_KEY, not only in the
		// overall message.
		ValidationResult malformed = handler.validate(newConnection("ftp://plc:4840"));
		assertFalse(malformed.isSuccess());
		assertEquals("Not accepted URL format", malformed.getParameterErrors().get(URL_KEY));
		// plc_url is no URL, but as an injected value it passes validation.
		ConnectionInformation injected = newConnection("plc_url");
		injected.getConfiguration().getParameter(URL_KEY).setInjected(true);
		assertTrue(handler.validate(injected).isSuccess());
	}

	@Test
	void testSucceedsOnlyWhereASessionOpens() throws Exception {
		// The shared connection reaches the running server, so a session opens.
		assertTrue(handler.test(new TestExecutionContext<>(connection.getConnectionInformation())).isSuccess());
		// A port that was just freed has no listener, so the test fails and gives a message.
		var failure = handler.test(new TestExecutionContext<>(newConnection("opc.tcp://localhost:" + freePort())));
		assertFalse(failure.isSuccess());
		assertNotNull(failure.getMessage());
		// The same host and port with the path /plc must also fail with a message.
		var noEndpoint = handler.test(new TestExecutionContext<>(newConnection(url + "/plc")));
		assertFalse(noEndpoint.isSuccess());
		assertNotNull(noEndpoint.getMessage());

		// A server that lists anonymous login and then refuses the session.
		int lockedPort = freePort();
		// Its endpoint offers only anonymous login, but the validator allows no anonymous login
		// and rejects every user, so a client finds the endpoint yet can't open a session.
		OpcUaServer locked = new OpcUaServer(OpcUaServerConfig.builder().setApplicationUri("urn:locked")
				.setEndpoints(Set.of(EndpointConfiguration.newBuilder().setBindAddress("localhost").setHostname("localhost")
						.setBindPort(lockedPort).addTokenPolicy(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS).build()))
				.setIdentityValidator(new UsernameIdentityValidator(false, login -> false)).build());
		// get() waits until the server is bound before it is tested.
		locked.startup().get();
		try {
			assertFalse(handler.test(new TestExecutionContext<>(newConnection("opc.tcp://localhost:" + lockedPort))).isSuccess());
		} finally {
			locked.shutdown().get();
		}
	}

	@Test
	void browseListsTheDeviceNodesWithTypesAndValues() throws Exception {
		// Starts at the standard Objects folder and asks for node types. Rows are found by name,
		// since their order isn't asserted.
		Table table = run("browse_nodes", "node_id_as_string=true", "node_identifier=ns=0;i=85", "node_type=true");
		List<Object> names = cells(table.column("Node Name"));
		int level = names.indexOf("Level");
		int pump = names.indexOf("Pump");
		int mode = names.indexOf("Mode");
		// With node_id_as_string the id is given as the NodeId's text.
		assertEquals("NodeId{ns=2, id=Level}", table.column("Node ID").get(level));
		// Data types fall into groups (a number type as Number), and sample values come out as
		// text.
		assertEquals(List.of("Number", "Boolean", "String"), List.of(table.column("Node Type").get(level),
				table.column("Node Type").get(pump), table.column("Node Type").get(mode)));
		assertEquals(List.of("24.0", "true", "auto"), List.of(table.column("Sample Value").get(level),
				table.column("Sample Value").get(pump), table.column("Sample Value").get(mode)));

		// Without node_type or node ids as strings, only two columns remain; the parent Objects is
		// listed before its descendant Level.
		Table fromRoot = run("browse_nodes", "start_from_root_node=true");
		assertEquals(List.of("Node Name", "Node ID"), fromRoot.labels());
		List<Object> rootNames = cells(fromRoot.column("Node Name"));
		assertTrue(rootNames.indexOf("Objects") < rootNames.indexOf("Level"));

		// Level organizes a node of a namespace that this server doesn't hold: no id, type or value.
		UaNode levelNode = device.getAddressSpaceManager().getManagedNode(new NodeId(2, "Level")).orElseThrow();
		levelNode.addReference(new Reference(levelNode.getNodeId(), Identifiers.Organizes, ExpandedNodeId.parse("nsu=urn:elsewhere;s=Remote"), true));
		Table remote = run("browse_nodes", "node_id_as_string=true", "node_identifier=ns=2;s=Level", "node_type=true");
		// One row, with its type missing; singletonList is used because List.of refuses null.
		assertEquals(Collections.singletonList(null), cells(remote.column("Node Type")));

		// Pump and Mode organize each other: the loop is walked once.
		for (String[] pair : new String[][] {{"Pump", "Mode"}, {"Mode", "Pump"}}) {
			// Adds an Organizes reference each way, Pump to Mode and Mode to Pump.
			UaNode node = device.getAddressSpaceManager().getManagedNode(new NodeId(2, pair[0])).orElseThrow();
			node.addReference(new Reference(node.getNodeId(), Identifiers.Organizes, new NodeId(2, pair[1]).expanded(), true));
		}
		Table loop = run("browse_nodes", "node_id_as_string=true", "node_identifier=ns=2;s=Pump");
		// Mode is listed as Pump's child, then Pump is reached back from Mode once, and the walk
		// stops there.
		assertEquals(List.of("Mode", "Pump"), cells(loop.column("Node Name")));
	}

	@Test
	void readGivesTypedValuesAndFailsOnAMissingNode() throws Exception {
		// Requests every 50 ms for 100 ms give two rows here, 100 / 50 = 2, each 24.0, in a REAL
		// column.
		Table level = run("read_opcua", "node_id_as_string=true", "node_id=ns=2;s=Level", "request_interval=50",
				"request_duration=100");
		assertEquals(Column.Type.REAL, level.column("Data Value").type());
		assertEquals(List.of(24.0, 24.0), cells(level.column("Data Value")));
		// A Boolean node gives a BOOLEAN column; only the first row is checked.
		Table pump = run("read_opcua", "node_id_as_string=true", "node_id=ns=2;s=Pump", "request_interval=50",
				"request_duration=50");
		assertEquals(Column.Type.BOOLEAN, pump.column("Data Value").type());
		assertEquals(true, pump.column("Data Value").get(0));

		// An unknown node ends the run with a UserError whose message carries the server's status
		// name.
		UserError missing = assertThrows(UserError.class, () -> run("read_opcua", "node_id_as_string=true",
				"node_id=ns=2;s=Missing", "request_interval=50", "request_duration=50"));
		assertEquals("opcua_connector.opcua_execution_error", missing.getErrorKey());
		assertTrue(Studio.message(missing).contains("Bad_NodeIdUnknown"));
	}

	@Test
	void historyPagesThroughAllValuesAndKeepsEveryNth() throws Exception {
		// With no count limit, every value in the window is returned.
		Table all = run("read_opcua_history", "node_id_as_string=true", "node_identifier=ns=2;s=Level", FROM, TO);
		List<Object> expected = new ArrayList<>();
		for (int h = 0; h <= 24; h++) {
			expected.add((double) h);
		}
		assertEquals(expected, cells(all.column("Data Value")));

		// With an interval of 5, reading keeps the 1st, 6th and 11th values (0, 5 and 10) and
		// stops after 3.
		Table everyFifth = run("read_opcua_history", "node_id_as_string=true", "node_identifier=ns=2;s=Level", FROM,
				TO, "number_of_values_to_read=3", "read_only_every_n-th_value=true",
				"size_of_interval_to_read_values=5");
		assertEquals(List.of(0.0, 5.0, 10.0), cells(everyFifth.column("Data Value")));

		// A URL with a path after the port.
		Operator withPath = Studio.run("read_opcua_history", new ConnectionInformationContainerIOObject(newConnection(url + "/")),
				"node_id_as_string=true", "node_identifier=ns=2;s=Level", FROM, TO, "number_of_values_to_read=2");
		Table firstTwo = withPath.getOutputPorts().getPortByName("exa").getData(IOTable.class).getTable();
		assertEquals(List.of(0.0, 1.0), cells(firstTwo.column("Data Value")));
	}

	@Test
	void historyRefusesAnEndBeforeTheStartAndANodeWithoutHistory() {
		// TO.replace("03", "01") gives an end of 2026-01-01, a day before the start of 2026-01-02,
		// so the dates are refused.
		UserError dates = assertThrows(UserError.class, () -> run("read_opcua_history", "node_id_as_string=true",
				"node_identifier=ns=2;s=Level", "start_date_for_reading_values=2026-01-02 00:00:00", TO.replace("03", "01")));
		assertEquals("opcua_connector.opcua_wrong_date_configuration", dates.getErrorKey());
		// A node given by number alone, without node_id_as_string, for which the server keeps no
		// history.
		UserError noHistory = assertThrows(UserError.class, () -> run("read_opcua_history", "node_identifier=2258",
				FROM, TO));
		assertEquals("opcua_connector.opcua_execution_error", noHistory.getErrorKey());
	}

	@Test
	void typeNamesGroupTheOpcUaDataTypeIds() {
		// Ids 2 and 11 both map to Number, and an id outside the groups, such as -1, maps to
		// Other.
		assertEquals(List.of("Boolean", "Number", "Number", "String", "DateTime", "Other"),
				List.of(OPCUAHelper.getTypeName(1), OPCUAHelper.getTypeName(2), OPCUAHelper.getTypeName(11),
						OPCUAHelper.getTypeName(12), OPCUAHelper.getTypeName(13), OPCUAHelper.getTypeName(-1)));
	}
}
