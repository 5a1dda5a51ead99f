// Stand-in for an OPC UA device (a PLC with its historian), built on Eclipse Milo's server SDK; not a real device.
package standin;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryData;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;

/**
 * Serves the nodes of a CSV file (name,type,time,value; type Boolean, Int32, Double or String; time an ISO-8601
 * instant) on opc.tcp://localhost:PORT with security policy None and anonymous login. Each name becomes the variable
 * ns=2;s=NAME under the Objects folder, holding the value of its latest row; all its rows are its raw history, handed
 * out at most PAGE_SIZE values an answer, with continuation points.
 */
public class OpcUaDevice extends ManagedNamespaceWithLifecycle {

	public static final String NAMESPACE_URI = "urn:opcua-connector:device:nodes";
	static final int PAGE_SIZE = 10;

	private final Map<NodeId, List<DataValue>> history = new LinkedHashMap<>();

	OpcUaDevice(OpcUaServer server, List<String> lines) {
		super(server, NAMESPACE_URI);
		for (String line : lines) {
			String[] row = line.split(",", 4);
			if (row.length == 4) {
				DataValue value = new DataValue(new Variant(parse(row[1].trim(), row[3])), StatusCode.GOOD,
						new DateTime(Instant.parse(row[2].trim())), DateTime.now());
				history.computeIfAbsent(newNodeId(row[0].trim()), id -> new ArrayList<>()).add(value);
			}
		}
		history.values().forEach(values -> values.sort(Comparator.comparing(v -> v.getSourceTime().getJavaInstant())));
		getLifecycleManager().addStartupTask(this::addNodes);
	}

	/** Usage: OpcUaDevice PORT NODES_FILE. Serves until stopped. */
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("opc.tcp://localhost:" + args[0]);
		Thread.currentThread().join();
	}

	public static OpcUaServer start(int port, Path nodesFile) throws Exception {
		EndpointConfiguration endpoint = EndpointConfiguration.newBuilder()
				.setBindAddress("localhost")
				.setHostname("localhost")
				.setBindPort(port)
				.setPath("")
				.setSecurityPolicy(SecurityPolicy.None)
				.setSecurityMode(MessageSecurityMode.None)
				.addTokenPolicy(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS)
				.build();
		OpcUaServer server = new OpcUaServer(OpcUaServerConfig.builder()
				.setApplicationUri("urn:opcua-connector:device")
				.setApplicationName(LocalizedText.english("OPC UA device stand-in"))
				.setEndpoints(Set.of(endpoint))
				.setIdentityValidator(AnonymousIdentityValidator.INSTANCE)
				.build());
		new OpcUaDevice(server, Files.readAllLines(nodesFile)).startup();
		return server.startup().get();
	}

	private static Object parse(String type, String text) {
		switch (type) {
			case "Boolean":
				return Boolean.parseBoolean(text.trim());
			case "Int32":
				return Integer.parseInt(text.trim());
			case "Double":
				return Double.parseDouble(text.trim());
			default:
				return text;
		}
	}

	private void addNodes() {
		history.forEach((nodeId, values) -> {
			DataValue latest = values.get(values.size() - 1);
			UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
					.setNodeId(nodeId)
					.setBrowseName(newQualifiedName((String) nodeId.getIdentifier()))
					.setDisplayName(LocalizedText.english((String) nodeId.getIdentifier()))
					.setDataType(latest.getValue().getDataType().flatMap(id -> id.local(getServer().getNamespaceTable())).orElse(Identifiers.String))
					.setTypeDefinition(Identifiers.BaseDataVariableType)
					.setAccessLevel(AccessLevel.CurrentRead, AccessLevel.HistoryRead)
					.setUserAccessLevel(AccessLevel.CurrentRead, AccessLevel.HistoryRead)
					.setHistorizing(true)
					.setValue(latest)
					.build();
			getNodeManager().addNode(node);
			node.addReference(new Reference(nodeId, Identifiers.Organizes, Identifiers.ObjectsFolder.expanded(), false));
		});
	}

	/**
	 * Raw history: the values from the start to the end time, oldest first, at most the number asked for and at most
	 * PAGE_SIZE an answer; the continuation point holds the index that the next answer starts at.
	 */
	@Override
	public void historyRead(HistoryReadContext context, HistoryReadDetails details, TimestampsToReturn timestamps,
			List<HistoryReadValueId> readValueIds) {
		List<HistoryReadResult> results = new ArrayList<>();
		for (HistoryReadValueId readValueId : readValueIds) {
			List<DataValue> values = history.get(readValueId.getNodeId());
			if (values == null || !(details instanceof ReadRawModifiedDetails)) {
				results.add(new HistoryReadResult(new StatusCode(StatusCodes.Bad_HistoryOperationUnsupported),
						ByteString.NULL_VALUE, null));
				continue;
			}
			// The read-modified and return-bounds flags and the timestamps to return are not
			// looked at, so raw values come back with both their times and no bounding values,
			// where OPC UA gives modified values, adds bounds or leaves out a timestamp as asked.
			ReadRawModifiedDetails raw = (ReadRawModifiedDetails) details;
			Instant start = raw.getStartTime().getJavaInstant();
			Instant end = raw.getEndTime().getJavaInstant();
			// A start time after the end time selects nothing here, where OPC UA reads that range
			// newest first.
			List<DataValue> inRange = values.stream()
					.filter(v -> !v.getSourceTime().getJavaInstant().isBefore(start)
							&& !v.getSourceTime().getJavaInstant().isAfter(end))
					.collect(Collectors.toList());
			ByteString continuationPoint = readValueId.getContinuationPoint();
			int from = continuationPoint == null || continuationPoint.isNull() ? 0
					: ByteBuffer.wrap(continuationPoint.bytesOrEmpty()).getInt();
			long asked = raw.getNumValuesPerNode().longValue();
			int to = (int) Math.min(Math.min(inRange.size(), from + PAGE_SIZE), asked == 0 ? Long.MAX_VALUE : from + asked);
			ByteString next = to < inRange.size() ? ByteString.of(ByteBuffer.allocate(4).putInt(to).array())
					: ByteString.NULL_VALUE;
			HistoryData data = new HistoryData(inRange.subList(from, to).toArray(new DataValue[0]));
			results.add(new HistoryReadResult(StatusCode.GOOD, next,
					ExtensionObject.encode(getServer().getSerializationContext(), data)));
		}
		context.success(results);
	}

	/**
	 * No sampling is set up for monitored items, so a subscription on these nodes gets no data
	 * changes, unlike an OPC UA server, which reports a monitored item's value and its changes.
	 */
	@Override
	public void onDataItemsCreated(List<DataItem> dataItems) {
	}

	@Override
	public void onDataItemsModified(List<DataItem> dataItems) {
	}

	@Override
	public void onDataItemsDeleted(List<DataItem> dataItems) {
	}

	@Override
	public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
	}
}
