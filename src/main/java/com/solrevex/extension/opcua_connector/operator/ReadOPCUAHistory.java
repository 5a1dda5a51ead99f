/*
 * Reads the stored history of one OPC UA node within a date window and turns it into a two-column
 * table of source timestamps and values. doWork gathers the parameters, discovers the server
 * endpoint, connects a client and calls getHistoryReadResults, which pages through the server's
 * history with continuation points until enough values arrive. Each fetched value then passes an
 * optional every-n-th filter and a quality check, and the value column is converted using the data
 * type of the node's current value. The connection object goes out unchanged next to the table,
 * and the client is disconnected in every case once it has been created.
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
import com.solrevex.parameter.ParameterTypeDate;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.UaRuntimeException;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryData;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;
import org.eclipse.milo.opcua.stack.core.util.ConversionUtil;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;

/**
 * Operator with one connection input, a table output and a pass-through of the connection; every
 * setting is read from the parameters defined in getParameterTypes.
 */
public class ReadOPCUAHistory extends Operator {


    private static final Logger LOGGER = LogService.getRoot();

    /**
     * Must hold connection information with an "opc-ua_config.endpoint_url" entry, which doWork
     * reads as the server address.
     */
    private final InputPort connectionInputPort = getInputPorts().createPort("con",
            ConnectionInformationContainerIOObject.class);

    /**
     * Receives the history table whose column layout createMD announces at design time.
     */
    private final OutputPort outputPort = getOutputPorts().createPort("exa");

    private final OutputPort conOutput = getOutputPorts().createPassThroughPort("con");


    public static final String PARAMETER_NODE_ID = "node_identifier";
    public static final String PARAMETER_NODE_ID_AS_STRING = "node_id_as_string";

    public static final String PARAMETER_NAMESPACE_ID = "namespace_id";

    public static final String PARAMETER_MAX_REQUESTS = "number_of_values_to_read";

    public static final String PARAMETER_START_DATE = "start_date_for_reading_values";

    public static final String PARAMETER_END_DATE = "end_date_for_reading_values";


    /**
     * When set, the request is widened by the interval length and only every n-th value is kept.
     */
    public static final String PARAMETER_READ_INTERVAL = "read_only_every_n-th_value";

    /**
     * Only used when the every-n-th option is on; it is both the request multiplier and the step
     * between kept values.
     */
    public static final String PARAMETER_INTERVAL_LENGTH = "size_of_interval_to_read_values";


    /**
     * Column names shared by createMD and the built table, so the announced metadata matches the
     * delivered data.
     */
    public static final String DATA_VALUE = "Data Value";
    public static final String DATA_TIME = "Data Time";



    public ReadOPCUAHistory(OperatorDescription description) {
        super(description);

        // The connection output advertises exactly the metadata of the connection input.
        getTransformer().addRule(new TablePassThroughRule(connectionInputPort, conOutput, SetRelation.EQUAL));

        // The table's metadata is fixed and does not depend on any input.
        getTransformer().addRule(new GenerateNewMDRule(outputPort, createMD()));


    }


    /**
     * The time column is added before the value column; doWork relies on that order when it
     * converts column index 1. Row count and value sets are left unknown because they depend on
     * the server.
     */
    private TableMetaData createMD() {
        TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
        builder.addDateTime(DATA_TIME, null, SetRelation.UNKNOWN, MDInteger.newUnknown());
        builder.addNominal(DATA_VALUE, null, SetRelation.UNKNOWN, MDInteger.newUnknown());

        return builder.build();
    }


    @Override
    public void doWork() throws OperatorException {

        ConnectionInformationContainerIOObject containerIOObject = connectionInputPort.getData(ConnectionInformationContainerIOObject.class);
        // Injected values are resolved, as in the connection test, so the client receives the actual endpoint text.
        String endPointURL = ValueProviderHandlerRegistry.getInstance().injectValues(
                containerIOObject.getConnectionInformation(), this, false).get("opc-ua_config.endpoint_url");
        // The node id comes from one text parameter in both modes: read as an integer when the
        // flag is off, or parsed as a full NodeId string when it is on, in which case the
        // namespace parameter is ignored.
        boolean nodeIDasString = getParameterAsBoolean(PARAMETER_NODE_ID_AS_STRING);
        int nameSpaceID = getParameterAsInt(PARAMETER_NAMESPACE_ID);
        int nodeID = 0;
        String nodeIDString = "";
        if (!nodeIDasString)
            nodeID = getParameterAsInt(PARAMETER_NODE_ID);
        else
            nodeIDString = getParameterAsString(PARAMETER_NODE_ID);

        NodeId nodeIdentifier;
        // In numeric mode the namespace and node numbers become an unsigned short and an unsigned
        // int respectively.
        if (!nodeIDasString)
            nodeIdentifier = new NodeId(Unsigned.ushort(nameSpaceID), Unsigned.uint(nodeID));
        else
            nodeIdentifier = NodeId.parse(nodeIDString);


        Date startDate = ParameterTypeDate.getParameterAsDate(PARAMETER_START_DATE, this);
        Date endDate = ParameterTypeDate.getParameterAsDate(PARAMETER_END_DATE, this);
        // Equal start and end dates pass this check; only an end strictly before the start is
        // rejected.
        if (endDate.before(startDate)) {
            throw new UserError(this, "opcua_connector.opcua_wrong_date_configuration", startDate.toString(), endDate.toString());
        }

        int maxRequests = getParameterAsInt(PARAMETER_MAX_REQUESTS);
        boolean readIntervals = getParameterAsBoolean(PARAMETER_READ_INTERVAL);
        int intervalLength = getParameterAsInt(PARAMETER_INTERVAL_LENGTH);
        // Example: 100 values with an interval of 10 asks the server for 1000 raw values, from
        // which positions 0, 10, 20 and so on are kept later, giving up to 100 rows.
        if (readIntervals)
            maxRequests = maxRequests * intervalLength;

        // Raw (not modified) values between start and end, capped at maxRequests per node; the
        // final true asks the server to also return bounding values.
        ReadRawModifiedDetails readDetails = new ReadRawModifiedDetails(
                false, // read modified values
                new DateTime(startDate),
                new DateTime(endDate),
                Unsigned.uint(maxRequests),
                true
        );


        OpcUaClient client = null;
        // discover endpoints of a server

        try {
            // Blocks until the server at the configured URL lists its endpoints; discovery
            // failures surface as ExecutionException and become a client creation error.
            List<EndpointDescription> endpoints = DiscoveryClient.getEndpoints(endPointURL).get();

            // Port identifier
            int port = EndpointUtil.getPort(endPointURL);
            // The first discovered endpoint is used, with its port replaced by the port taken from
            // the configured URL.
            EndpointDescription configPoint = EndpointUtil.updateUrl(endpoints.get(0), null, port);
            var cfg = new OpcUaClientConfigBuilder();
            cfg.setEndpoint(configPoint);


            client = OpcUaClient.create(cfg.build());

        } catch (UaException e) {
            LOGGER.fine(e.getMessage());
            throw new UserError(this, "opcua_connector.opcua_client_creation_error", e.getStatusCode());

        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new UserError(this, "opcua_connector.opcua_client_creation_error", e.getMessage());
        } catch (ExecutionException e) {
            e.printStackTrace();
            throw new UserError(this, "opcua_connector.opcua_client_creation_error", e.getMessage());
        }

        try {
            // Connecting is inside this try, so its failures map to an execution error and the
            // finally block still disconnects.
            client.connect().get();

            ArrayList<String> arrayString = new ArrayList<>();
            ArrayList<Instant> arrayDate = new ArrayList<>();


            // A null data encoding and a null continuation point make this the first page request
            // for the node.
            HistoryReadValueId id = new HistoryReadValueId(
                    nodeIdentifier,
                    null,
                    QualifiedName.NULL_VALUE,
                    ByteString.NULL_VALUE
            );

            List<HistoryReadValueId> ids = new ArrayList<>();
            ids.add(id);

            // Returns every paged value in server order; a bad status on any page stops the run
            // with a user error.
            List<DataValue> dataValues = getHistoryReadResults(client, readDetails, ids, nodeIdentifier, maxRequests);

            double typeIdentifier = 0.0;

            // read the current value of the node.
            // It is used to identify the data type and to convert the fetched values
            CompletableFuture<DataValue> dataValue = client.readValue(0.0, TimestampsToReturn.Both, nodeIdentifier);
            Variant currentValue = dataValue.get().getValue();

            // The numeric identifier of the current value's data type node is parsed into a double
            // and later drives the column conversion; if the type is absent it stays 0.0.
            if (currentValue.getDataType().isPresent())
                typeIdentifier = Double.parseDouble(currentValue.getDataType().get().getIdentifier().toString());

            int i = 0;
            // The total is the raw request size, not the final row count. Example: 1000 raw values
            // give a step size of 100, so progress advances by 100 at i = 0, 100, 200 and so on.
            getProgress().setTotal(maxRequests);
            getProgress().setCheckForStop(true);

            // maxRequests already holds the interval length when interval reading is on.
            int progressStepSize = maxRequests / 10;
            progressStepSize = progressStepSize != 0 ? progressStepSize : 1;
            for (DataValue v : dataValues) {

                if (i % progressStepSize == 0)
                    getProgress().step(progressStepSize);
                // The counter i counts every returned value, including ones dropped below, so the
                // interval applies to raw positions in the server's list.
                if (!readIntervals || (i % intervalLength == 0)) {
                    // Values with no payload or a bad status code are skipped, so the table may
                    // have fewer rows than requested; each kept row takes the value's source
                    // timestamp.
                    if (v.getValue() != null && !v.getStatusCode().isBad()) {
                        arrayString.add(v.getValue().getValue().toString());
                        arrayDate.add(v.getSourceTime().getJavaInstant());
                    }
                }

                i++;
            }

            getProgress().complete();
            Context context = Belt.defaultContext();
            int numberOfEntries = arrayString.size();
            NominalBuffer bufferValue = Buffers.nominalBuffer(numberOfEntries);
            // The boolean asks for a date-time buffer with sub-second precision.
            DateTimeBuffer bufferDate = Buffers.dateTimeBuffer(numberOfEntries, true);


            // Both lists always grow together, so index j pairs each value with its own timestamp.
            for (int j = 0; j < arrayString.size(); j++) {
                bufferValue.set(j, arrayString.get(j));
                bufferDate.set(j, arrayDate.get(j));
            }

            Table result = Builders.newTableBuilder(numberOfEntries)
                    .add(DATA_TIME, bufferDate.toColumn())
                    .add(DATA_VALUE, bufferValue.toColumn())
                    .build(context);

            // convert nominal column into correct type
            // Column index 1 is the value column, because it is added after the time column.
            result = OPCUAHelper.parseOPCUATypes(result, typeIdentifier, 1, context);

            IOTable table = new IOTable(result);
            outputPort.deliver(table);
            // The connection is forwarded only after a successful read; on failure neither output
            // is delivered.
            conOutput.deliver(containerIOObject);

            // The finally block disconnects again, so this call is followed by a second one on the
            // success path.
            client.disconnect();
        } catch (InterruptedException | ExecutionException e) {
            throw new UserError(this, "opcua_connector.opcua_execution_error", e.getMessage());

        } catch (UaRuntimeException e) {
            throw new UserError(this, "opcua_connector.opcua_execution_error", e.getStatusCode());
        } finally {
            // client is never null here, because any failure to create it throws before this try
            // is entered.
            client.disconnect();

        }

    }

    /**
     * Pages through a node's history by following continuation points, shrinking the value cap
     * after each page. Example: a cap of 1000 with a first page of 400 values and a continuation
     * point leads to a second request capped at 600. Reading stops when the server sends no
     * continuation point or a page alone reaches the remaining cap.
     */
    private List<DataValue> getHistoryReadResults(OpcUaClient client, ReadRawModifiedDetails readDetails, List<HistoryReadValueId> ids, NodeId nodeIdentifier, int maxRequests) throws ExecutionException, InterruptedException, UserError {
        CompletableFuture<HistoryReadResponse> historyRead = client.historyRead(
                readDetails,
                TimestampsToReturn.Both,
                false,
                ids);


        HistoryReadResponse response;
        // Blocks for the first page; release of continuation points is false in every request, so
        // the server keeps them open.
        response = historyRead.get();


        HistoryReadResult[] historyReadResults = response.getResults();
        HistoryReadResult historyReadResult;
        List<DataValue> values = new ArrayList<>();
        // Only the first result is inspected, matching the single id that doWork passes in.
        if (historyReadResults != null) {
            historyReadResult = historyReadResults[0];
            StatusCode status;
            HistoryData historyData;
            List<DataValue> dataValues;
            while (true) {
                status = historyReadResult.getStatusCode();
                // A bad status on any page aborts the whole read, discarding the values already
                // gathered.
                if (status.isBad())
                    throw new UserError(this, "opcua_connector.opcua_execution_error", status.toString());
                // The history data arrives as an encoded extension object and is decoded with the
                // client's serialization context into raw HistoryData.
                historyData = (HistoryData) historyReadResult.getHistoryData().decode(client.getSerializationContext());

                dataValues = ConversionUtil.l(historyData.getDataValues());

                values.addAll(dataValues);
                ByteString continuationPoint = historyReadResult.getContinuationPoint();
                // A null continuation point means the server has no more values in the window.
                if (continuationPoint.isNull())
                    break;


                // Compared against the cap that remains after earlier pages, not the original
                // request size.
                if (dataValues.size() >= maxRequests)
                    break;

                maxRequests -= dataValues.size();
                // Start and end times carry over unchanged; the continuation point alone tells the
                // server where to resume.
                readDetails = new ReadRawModifiedDetails(
                        false, // read modified values
                        readDetails.getStartTime(),
                        readDetails.getEndTime(),
                        Unsigned.uint(maxRequests),
                        true
                );

                // If we're here, there is more data to read and more points are requested
                // Query data again with returned continuationPoint
                HistoryReadValueId id = new HistoryReadValueId(
                        nodeIdentifier,
                        null,
                        QualifiedName.NULL_VALUE,
                        continuationPoint
                );
                // The caller's list is reused, so after paging it holds the last continuation
                // request rather than the first one.
                ids.clear();
                ids.add(id);

                historyRead = client.historyRead(readDetails, TimestampsToReturn.Both, false, ids);
                response = historyRead.get();
                historyReadResults = response.getResults();
                // If a later response has no results, the previous page's result stays in use for
                // the next loop pass.
                if (historyReadResults != null)
                    historyReadResult = historyReadResults[0];
                LOGGER.fine(historyReadResult.getStatusCode().toString());


            }

        }
        return values;
    }


    /**
     * Declares the operator's settings; the namespace is shown only while the node id is numeric,
     * and the interval length only while every-n-th reading is on.
     */
    @Override
    public List<ParameterType> getParameterTypes() {


        List<ParameterType> types = super.getParameterTypes();

        ParameterTypeInt namespaceID = new ParameterTypeInt(PARAMETER_NAMESPACE_ID, "The the ID of the namespace of the node", 0, Integer.MAX_VALUE, 0);
        namespaceID.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_NODE_ID_AS_STRING, false, false));
        types.add(namespaceID);

        // Stored as text so it can hold either a plain number or a full NodeId string, depending
        // on the flag below.
        types.add(new ParameterTypeString(PARAMETER_NODE_ID, "The the ID of the node to read", "", false));
        types.add(new ParameterTypeBoolean(PARAMETER_NODE_ID_AS_STRING, "Read the Node Identifier as String", false));
        // Both dates are mandatory, since doWork compares them without a null check.
        types.add(new ParameterTypeDate(PARAMETER_START_DATE, "The start date where to read data from", false, false));
        types.add(new ParameterTypeDate(PARAMETER_END_DATE, "The end date until data should be read", false, false));


        // At least 1 and defaulting to 100; with interval reading on it is the number of rows
        // wanted, not the number of raw values fetched.
        ParameterType type = new ParameterTypeInt(PARAMETER_MAX_REQUESTS, "The number of data points to read", 1, Integer.MAX_VALUE, 100, false);

        types.add(type);

        types.add(new ParameterTypeBoolean(PARAMETER_READ_INTERVAL, "read only every n-th data point", false, false));

        // Minimum of 1 keeps the modulo in doWork from dividing by zero; the default of 10 keeps
        // every tenth value.
        type = new ParameterTypeInt(PARAMETER_INTERVAL_LENGTH, "interval length of skipped data points", 1, Integer.MAX_VALUE, 10, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_READ_INTERVAL, true, true));
        types.add(type);


        return types;
    }


}
