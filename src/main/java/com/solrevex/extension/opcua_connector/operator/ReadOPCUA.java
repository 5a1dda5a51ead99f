/*
 * Polls one OPC UA node over and over for a set time and returns the readings as a table with a
 * time stamp column and a value column, passing the connection object through unchanged. The
 * constructor registers the metadata rules for both output ports. doWork takes the endpoint URL
 * from the connection, builds the node identifier and connects an Eclipse Milo client. It then
 * makes requestDuration / requestInterval blocking reads, each followed by a sleep, and fills two
 * buffers. The value column is converted with OPCUAHelper, both ports are delivered, and the
 * client is disconnected in the finally block.
 */
package com.solrevex.extension.opcua_connector.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.Belt;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.opcua_connector.Utility.OPCUAHelper;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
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

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.UaRuntimeException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;

/**
 * This class implements an operator to read variable data from an OPC UA endpoint.
 * It uses a configuration object to access a given node.
 */
public class ReadOPCUA extends Operator {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LogService.getRoot();

    /**
     * An input port expecting a connection object
     */
    private InputPort connectionInputPort = getInputPorts().createPort("con", ConnectionInformationContainerIOObject.class);

    /**
     * An output port
     */
    private OutputPort outputPort = getOutputPorts().createPort("exa");

    /**
     * An output port
     */
    private OutputPort conOutput = getOutputPorts().createPassThroughPort("con");

    /**
     * PARAMETER_NODE_ID holds either a numeric identifier or a full string identifier, depending
     * on PARAMETER_NODE_ID_AS_STRING.
     */
    public static final String PARAMETER_NODE_ID = "node_id";
    public static final String PARAMETER_NAMESPACE_ID = "namespace_index";
    public static final String PARAMETER_NODE_ID_AS_STRING = "node_id_as_string";
    public static final String PARAMETER_REQUEST_INTERVAL = "request_interval";
    public static final String PARAMETER_REQUEST_DURATION = "request_duration";

    /**
     * These column names are shared by createMD and doWork, so the design-time metadata matches
     * the table delivered at run time.
     */
    public static final String TIME_STAMP = "Time Stamp";
    public static final String DATA_VALUE = "Data Value";

    /**
     * Creates a new operator.
     *
     * @param description the operator description
     */
    public ReadOPCUA(OperatorDescription description) {
        super(description);

        // Gives conOutput the same metadata as the connection input, because doWork delivers that
        // same object unchanged.
        getTransformer().addRule(
                new TablePassThroughRule(
                        connectionInputPort,
                        conOutput,
                        SetRelation.EQUAL
                )
        );

        // Create table meta data
        getTransformer().addRule(new GenerateNewMDRule(outputPort, createMD()));
    }

    /**
     *  Method to create meta data for the output port.
     */
    private TableMetaData createMD() {
        // Zero rows are declared because the real row count depends on run-time parameters.
        TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
        builder.addDateTime(TIME_STAMP, null, SetRelation.UNKNOWN, MDInteger.newUnknown());
        // The value column is declared nominal because every reading is stored as its string form
        // before the type conversion in doWork.
        builder.addNominal(DATA_VALUE, null, SetRelation.UNKNOWN, MDInteger.newUnknown());

        return builder.build();
    }

    @Override
    public void doWork() throws OperatorException {
        ConnectionInformationContainerIOObject containerIOObject = connectionInputPort.getData(ConnectionInformationContainerIOObject.class);

        // The endpoint URL is taken from the connection configuration, not from an operator
        // parameter, with injected values resolved as in the connection test.
        String endPointURL = ValueProviderHandlerRegistry.getInstance().injectValues(
                containerIOObject.getConnectionInformation(), this, false).get("opc-ua_config.endpoint_url");

        // The namespace is used only for numeric identifiers; in string mode it must be part of
        // the parsed text, for example ns=2;s=Name.
        int nameSpaceID = getParameterAsInt(PARAMETER_NAMESPACE_ID);
        boolean nodeIDasString = getParameterAsBoolean(PARAMETER_NODE_ID_AS_STRING);

        int nodeID = 0;
        String nodeIDString = "";

        if(!nodeIDasString){
            nodeID = getParameterAsInt(PARAMETER_NODE_ID);
        }
        else {
            nodeIDString = getParameterAsString(PARAMETER_NODE_ID);
        }

        NodeId nodeIdentifier;

        // Example: namespace 0 and node 2258 give the NodeId ns=0;i=2258.
        if(!nodeIDasString)
            nodeIdentifier = new NodeId(Unsigned.ushort(nameSpaceID), Unsigned.uint(nodeID));
        else
            nodeIdentifier = NodeId.parse(nodeIDString);


        int requestInterval = getParameterAsInt(PARAMETER_REQUEST_INTERVAL);
        int requestDuration = getParameterAsInt(PARAMETER_REQUEST_DURATION);

        // Integer division: duration 10000 and interval 500 give 20 reads, 700 and 500 give 1, and
        // a duration below the interval gives 0 reads and an empty table. The interval minimum of
        // 1 rules out division by zero.
        int maxRequests = requestDuration / requestInterval;

        OpcUaClient client;
        try {
            // A failed client creation becomes a UserError carrying the OPC UA status code; the
            // message itself is logged only at fine level.
            client = OpcUaClient.create(endPointURL);
        } catch (UaException e) {
            LOGGER.fine(e.getMessage());
            throw new UserError(this, "opcua_connector.opcua_client_creation_error", e.getStatusCode());
        }

        try {
            // Connect OPC UA Client
            client.connect().get();

            // Both buffers have one slot per planned read; slots never set stay missing in the
            // final table.
            DateTimeBuffer bufferDate = Buffers.dateTimeBuffer(maxRequests, true);
            NominalBuffer bufferValue = Buffers.nominalBuffer(maxRequests);

            // Holds the data type of the last non-null reading, and that single type is applied to
            // the whole value column.
            double typeIdentifier = 0.0d;

            getProgress().setTotal(maxRequests);
            getProgress().setCheckForStop(true);

            // Example: 20 reads give a step of 2, applied at i = 0, 2, …, 18, reaching the total
            // of 20; fewer than 10 reads would give 0, which becomes 1.
            int progressStepSize =  maxRequests / 10;
            progressStepSize = progressStepSize != 0 ? progressStepSize : 1;

            for(int i = 0; i < maxRequests; i++) {

                if(i%progressStepSize == 0)
                    getProgress().step(progressStepSize);

                // A max age of 0 asks the server for a fresh value, not a cached one. Each get()
                // call below blocks until the read completes.
                CompletableFuture<DataValue> dataValue = client.readValue(0.0D, TimestampsToReturn.Both, nodeIdentifier);

                // Any bad status, such as Bad_NodeIdUnknown, stops the operator.
                if (dataValue.get().getStatusCode().isBad()) {
                    throw new UserError(this, "opcua_connector.opcua_execution_error", dataValue.get().getStatusCode());
                }

                Variant currentValue = dataValue.get().getValue();

                // A reading with a null value or no data type leaves both the time stamp and the
                // value of this row missing.
                if(currentValue.getValue() != null && currentValue.getDataType().isPresent()) {

                    // Parses the identifier of the data type NodeId as a number; for example, a
                    // data type of i=11 gives 11.0.
                    typeIdentifier = Double.parseDouble(currentValue.getDataType().get().getIdentifier().toString());
                    DateTime valueTime = dataValue.get().getSourceTime();
                    String value = currentValue.getValue().toString();
                    bufferDate.set(i, valueTime.getJavaInstant());
                    bufferValue.set(i, value);
                }

                // sleeps the current thread for the interval time
                try{
                    // The sleep follows every read, including the last one, so the run takes about
                    // maxRequests × interval milliseconds plus read latency.
                    Thread.sleep(requestInterval);
                } catch (InterruptedException e){
                    // Restores the interrupt flag, and checkForStop ends the operator if the user
                    // stopped the process; otherwise the loop goes on.
                    Thread.currentThread().interrupt();
                    checkForStop();
                }
            }

            getProgress().complete();
            Context context = Belt.defaultContext();

            Table result = Builders.newTableBuilder(maxRequests)
                    .add(TIME_STAMP,  bufferDate.toColumn())
                    .add(DATA_VALUE,  bufferValue.toColumn())
                    .build(context);

            // Converts column index 1, the Data Value column, from strings to the type given by
            // typeIdentifier.
            result = OPCUAHelper.parseOPCUATypes(result, typeIdentifier, 1, context);

            IOTable table = new IOTable(result);
            outputPort.deliver(table);
            conOutput.deliver(containerIOObject);

            // The finally block disconnects again, so after a successful run disconnect is called
            // twice.
            client.disconnect();

        } catch (InterruptedException | ExecutionException e) {
            // Failures from connect().get() or from a read's get() end up here and are reported
            // with their exception message.
            throw new UserError(this, "opcua_connector.opcua_execution_error", e.getMessage());
        } catch (UaRuntimeException e) {
            throw new UserError(this, "opcua_connector.opcua_execution_error", e.getStatusCode());
        } finally {
            client.disconnect();
        }
    }

    /**
     * The method creates parameters for the operator.
     *
     * @return list of parameters.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterTypeInt namespaceID = new ParameterTypeInt(PARAMETER_NAMESPACE_ID,
                "The the ID of the namespace of the node",
                0, Integer.MAX_VALUE, 0, false);
        // The namespace parameter is shown only while node_id_as_string is false.
        namespaceID.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_NODE_ID_AS_STRING,
                false, false));

        types.add(namespaceID);

        // A string parameter, so it can hold both numeric and string identifiers; in numeric mode
        // it is read back with getParameterAsInt.
        types.add(new ParameterTypeString(PARAMETER_NODE_ID,
                "The the ID of the node to read", "2258", false));

        types.add(new ParameterTypeBoolean(PARAMETER_NODE_ID_AS_STRING, "Read the Node Identifier as String",
                false));

        // Milliseconds, because the value goes straight to Thread.sleep; the duration uses the
        // same unit, since the two are divided to get the read count.
        types.add(new ParameterTypeInt(PARAMETER_REQUEST_INTERVAL,
                "The time interval how often requests should be make.",
                1, Integer.MAX_VALUE, 500, false));

        types.add(new ParameterTypeInt(PARAMETER_REQUEST_DURATION,
                "How long the operator will collect new data.",
                1, Integer.MAX_VALUE, 10000, false));

        return types;
    }
}
