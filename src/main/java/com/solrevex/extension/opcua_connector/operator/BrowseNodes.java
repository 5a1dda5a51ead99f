/*
 * Operator that connects a Milo OPC-UA client to the endpoint of an incoming connection and walks
 * the address space below a start node, which is either the root folder or a node given by numeric
 * or string id. doWork resolves the endpoint, builds the start NodeId and calls browseNode, which
 * fills the shared references list and browsed set by recursion. Each collected reference then
 * becomes one row of nominal columns: name and id, plus data type name and sample value when
 * node_type is set. Both fields are cleared at the start of each run and read only after the walk
 * ends, and the connection object leaves unchanged on its own port.
 */
package com.solrevex.extension.opcua_connector.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.Belt;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.opcua_connector.Utility.OPCUAHelper;
import com.solrevex.extension.opcua_connector.connection.OPCUAConnectionHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.operator.ports.metadata.table.TablePassThroughRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.UaRuntimeException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;

public class BrowseNodes extends Operator {

	private static final Logger LOGGER = LogService.getRoot();

	public static final String PARAMETER_BROWSE_ROOT = "start_from_root_node";
	public static final String PARAMETER_NODE_ID = "node_identifier";
	public static final String PARAMETER_NODE_ID_AS_STRING = "node_id_as_string";
	public static final String PARAMETER_NAMESPACE_ID = "namespace_id";
	public static final String PARAMETER_GET_NODE_TYPE = "node_type";
	public static final String NODE_NAME = "Node Name";
	public static final String NODE_ID = "Node ID";
	public static final String NODE_TYPE = "Node Type";
	public static final String SAMPLE_VALUE = "Sample Value";

	private InputPort connectionInputPort = getInputPorts().createPort("con", ConnectionInformationContainerIOObject.class);
	private OutputPort outputPort = getOutputPorts().createPort("exa");
	/**
	 * Pass-through port paired with the connection input; it receives the same object at the end
	 * of a successful doWork.
	 */
	private OutputPort conOutput = getOutputPorts().createPassThroughPort("con");

	/**
	 * Holds every reference found by the walk, in pre-order, with one output row per entry, so a
	 * node reached through two references gives two rows.
	 */
	private List<ReferenceDescription> references = new ArrayList<>();

	/** The nodes browseNode has walked so far, so that a reference cycle is not followed again. */
	private Set<NodeId> browsed = new HashSet<>();

	public BrowseNodes(final OperatorDescription description) {
		super(description);

		// Copies the connection input's metadata to conOutput unchanged.
		getTransformer().addRule(
				new TablePassThroughRule(
						connectionInputPort,
						conOutput,
						SetRelation.EQUAL));

		// The metadata of the output port is a table with 4 columns
		getTransformer().addRule(new GenerateNewMDRule(outputPort, createMD()));

	}

	/**
	 * Declares all four nominal columns with unknown values and counts; doWork adds the type and
	 * sample columns only when node_type is set.
	 */
	private TableMetaData createMD() {

		TableMetaDataBuilder tableMetaDataBuilder = new TableMetaDataBuilder(0);

		tableMetaDataBuilder.addNominal(NODE_NAME, null, SetRelation.UNKNOWN, MDInteger.newUnknown());
		tableMetaDataBuilder.addNominal(NODE_ID, null, SetRelation.UNKNOWN, MDInteger.newUnknown());
		tableMetaDataBuilder.addNominal(NODE_TYPE, null, SetRelation.UNKNOWN, MDInteger.newUnknown());
		tableMetaDataBuilder.addNominal(SAMPLE_VALUE, null, SetRelation.UNKNOWN, MDInteger.newUnknown());

		return tableMetaDataBuilder.build();

	}



	@Override
	public void doWork() throws OperatorException {

		// Get the ConnectionInformationIOObject from the port
		ConnectionInformationContainerIOObject cioObject = connectionInputPort.getData(ConnectionInformationContainerIOObject.class);

		// Injected values are resolved, as in the connection test, so the client receives the actual endpoint text.
		String endPointURL = ValueProviderHandlerRegistry.getInstance().injectValues(cioObject.getConnectionInformation(), this,
				false).get(OPCUAConnectionHandler.GROUP_OPCUA_CONFIG + "." + OPCUAConnectionHandler.PARAMETER_ENDPOINT_URL);

		// Both collections live on the operator, so without this clearing the rows and the cycle
		// guard of an earlier run would carry into this one.
		references.clear();
		browsed.clear();
		OpcUaClient client;

		try {
			client = OpcUaClient.create(endPointURL);
		} catch (UaException e) {
			LOGGER.fine(e.getMessage());
			// Creation fails before any session exists, so the UaException's status code goes into
			// the error, and the finally below, outside this try, is not reached.
			throw new UserError(this, "opcua_connector.opcua_client_creation_error", e.getStatusCode());
		}

		try {
			// Blocks until the session is up; a failure arrives as ExecutionException and becomes
			// an execution error below.
			client.connect().get();

			boolean browseRoot = getParameterAsBoolean(PARAMETER_BROWSE_ROOT);
			boolean getNodeType = getParameterAsBoolean(PARAMETER_GET_NODE_TYPE);
			boolean nodeIDasString = getParameterAsBoolean(PARAMETER_NODE_ID_AS_STRING);
			int nameSpaceID = getParameterAsInt(PARAMETER_NAMESPACE_ID);
			int nodeID = 0;
			String nodeIDString = "";
			NodeId nodeIdentifier = null;
			// With browseRoot set, the node id parameters are hidden, so they are read and parsed
			// only when not browsing from the root.
			if (!browseRoot) {
				if(!nodeIDasString){
					// The string parameter is read as an int here; for example, namespace 2 with
					// identifier 85 gives NodeId(ushort 2, uint 85), shown as ns=2;i=85.
					nodeID = getParameterAsInt(PARAMETER_NODE_ID);
				} else {
					nodeIDString = getParameterAsString(PARAMETER_NODE_ID);
				}

				if(!nodeIDasString){
					nodeIdentifier = new NodeId(Unsigned.ushort(nameSpaceID), Unsigned.uint(nodeID));
				} else {
					// The text carries its own namespace, for example ns=2;s=Tag1, so namespace_id
					// is ignored and hidden in this mode.
					nodeIdentifier = NodeId.parse(nodeIDString);
				}
			}


			if (browseRoot) {
				browseNode(client, Identifiers.RootFolder);
			} else {
				browseNode(client, nodeIdentifier);
			}


			// The walk has finished here, so this size fixes the row count of every buffer.
			int numberReferences = references.size();

			NominalBuffer bufferName = Buffers.nominalBuffer(numberReferences);
			NominalBuffer bufferNodeID = Buffers.nominalBuffer(numberReferences);
			NominalBuffer bufferType = Buffers.nominalBuffer(numberReferences);
			NominalBuffer bufferSampleValue = Buffers.nominalBuffer(numberReferences);
			int i = 0;

			for(ReferenceDescription rd : references) {
				// Checked once per row because each row may issue a blocking server read.
				checkForStop();

				bufferName.set(i, rd.getBrowseName().getName());
				// Unresolved ids leave this cell missing, and the type and sample cells too.
				if (rd.getNodeId().toNodeId(client.getNamespaceTable()).isPresent()) {
					bufferNodeID.set(i, rd.getNodeId().toNodeId(client.getNamespaceTable()).get().toString());
				}

				// Type and sample are read only when requested and when the id resolved; otherwise
				// both cells stay missing.
				if (getNodeType && rd.getNodeId().toNodeId(client.getNamespaceTable()).isPresent()) {
					LOGGER.fine(rd.getNodeId().getIdentifier().toString());
					NodeId rdNodeIdentifier = rd.getNodeId().toNodeId(client.getNamespaceTable()).get();


					// A max age of 0 asks the server for a current value, not a cached one, and
					// get() blocks, so reads run one row at a time.
					CompletableFuture<DataValue> dataValue = client.readValue(0, TimestampsToReturn.Both, rdNodeIdentifier);
					Variant currentValue = dataValue.get().getValue();
					if(currentValue.getValue() != null){
						// The data type's identifier text must be numeric for parseDouble; for
						// example, "11" becomes 11.0, which binarySearch finds in NUMBER_TYPES,
						// giving Number, while 12 gives String.
						double type = Double.parseDouble(currentValue.getDataType().get().getIdentifier().toString());
						bufferType.set(i, OPCUAHelper.getTypeName(type));
						// Might need some adjustments
						String value = currentValue.getValue().toString();
						bufferSampleValue.set(i, value);

					} else {
						// A null value leaves the sample cell missing; -1 matches neither
						// NUMBER_TYPES nor a switch case, so the type reads Other.
						bufferType.set(i, OPCUAHelper.getTypeName(-1));
					}
				}
				// Advances for every reference, resolved or not, so the cells of all four buffers
				// stay on the same row.
				i += 1;
			}

			client.disconnect();


			Context context = Belt.defaultContext();
			TableBuilder builder = Builders.newTableBuilder(numberReferences)
					.add(NODE_NAME, bufferName.toColumn())
					.add(NODE_ID, bufferNodeID.toColumn());

			// The table has two columns, or four when node_type is set.
			if(getNodeType){
				builder.add(NODE_TYPE, bufferType.toColumn());
				builder.add(SAMPLE_VALUE, bufferSampleValue.toColumn());
			}

			Table result = builder.build(context);
			IOTable table = new IOTable(result);
			// Table Delivery
			outputPort.deliver(table);
			conOutput.deliver(cioObject);



		} catch (InterruptedException | ExecutionException e) {
			// Interrupted or failed futures from connect or a value read end the run with the
			// exception's message.
			throw new UserError(this, "opcua_connector.opcua_execution_error", e.getMessage());
		} catch (UaRuntimeException e){
			// A UaRuntimeException carries an OPC-UA status code, which is passed on instead of a
			// message.
			throw new UserError(this, "opcua_connector.opcua_execution_error", e.getStatusCode());
		}finally{
			// Runs after success and after every failure once the client exists, so the session is
			// closed on each path.
			client.disconnect();
		}

	}

	/**
	 * Depth-first, pre-order walk: each reference is added before its children, so a parent row
	 * always precedes its descendants. A node already walked is not walked again. Browse errors are only logged,
	 * leaving a partial list.
	 */
	private void browseNode(OpcUaClient client, NodeId browseID) {
		// Set.add returns false for a node already walked, so the walk stops here; the caller has
		// still added the reference that led here.
		if (!browsed.add(browseID)) {
			return;
		}

		try {
			checkForStop();
		} catch (ProcessStoppedException e) {
			client.disconnect();
			e.printStackTrace();
		}

		// Asks for forward references of every reference type (subtypes included), with targets
		// limited to Object and Variable nodes, whose class values are combined by bitwise OR, and
		// all result fields returned.
		BrowseDescription browse = new BrowseDescription(
				browseID,
				BrowseDirection.Forward,
				Identifiers.References,
				true,
				Unsigned.uint(NodeClass.Object.getValue()
						| NodeClass.Variable.getValue()),
				Unsigned.uint(BrowseResultMask.All.getValue())
		);

		try {
			// Each browse request blocks, so the walk sends one request at a time.
			BrowseResult browseResult = client.browse(browse).get();

			ReferenceDescription[] referencesFound = browseResult.getReferences();

			for (ReferenceDescription rd : referencesFound) {
				// Adding before recursing puts each parent ahead of its descendants.
				references.add(rd);

				// Targets that don't resolve against the client's namespace table are still listed
				// as rows but are not walked.
				rd.getNodeId().toNodeId(client.getNamespaceTable()).ifPresent(nodeId -> browseNode(client, nodeId));
			}
		} catch (InterruptedException | ExecutionException e) {
			// Only logged, so the caller carries on with its remaining references.
			LOGGER.fine("Error while browsing nodeId: " + browseID.toString() + ". Error message: " + e.getMessage());
			client.disconnect();
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterTypeBoolean startRoot = new ParameterTypeBoolean(PARAMETER_BROWSE_ROOT, "Start from the root node", false, false);
		types.add(startRoot);

		// Range is 0 to Integer.MAX_VALUE, with 0 as the default.
		ParameterTypeInt namespaceID = new ParameterTypeInt(PARAMETER_NAMESPACE_ID, "The ID of the namespace of the node", 0, Integer.MAX_VALUE, 0);
		// Shown only while node_id_as_string is false, since the string form carries its own
		// namespace.
		namespaceID.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_NODE_ID_AS_STRING,false, false));
		types.add(namespaceID);

		ParameterTypeString nodeId = new ParameterTypeString(PARAMETER_NODE_ID, "The ID of the node to read", "", false);
		// Hidden when browsing from the root, where doWork reads no node id.
		nodeId.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_BROWSE_ROOT,false, false));
		types.add(nodeId);

		ParameterTypeBoolean nodeAsString = new ParameterTypeBoolean(PARAMETER_NODE_ID_AS_STRING, "Read the Node Identifier as String", false);
		nodeAsString.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_BROWSE_ROOT,false, false));
		types.add(nodeAsString);

		// False by default, which gives only the name and id columns and no per-node value reads.
		ParameterTypeBoolean getNodeType = new ParameterTypeBoolean(PARAMETER_GET_NODE_TYPE, "Should the type of the node be evaluated", false, false);
		types.add(getNodeType);

		return types;
	}
}
