package com.solrevex.extension.opcua_connector.connection;

import com.google.common.collect.Lists;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;

/**
 * Connection handler for OPC-UA connections.
 *
 * @see ConnectionHandler
 */
public class OPCUAConnectionHandler implements ConnectionHandler {

    /**
     * Returned by getType; the prefix matches PluginInitOPCUA_Connector.OPC_UA_NAMESPACE.
     */
    public static final String TYPE = "opc-ua_connector:opc-ua-connection";

    public static final String GROUP_OPCUA_CONFIG = "opc-ua_config";

    public static final String PARAMETER_ENDPOINT_URL = "endpoint_url";


    //OPCUAConnectionHandler singleton instance.
    public static final OPCUAConnectionHandler INSTANCE = new OPCUAConnectionHandler();

    public static final Pattern pattern = Pattern.compile("(opc.tcp|http|https|opc.http|opc.https|opc.ws|opc.wss)://([^:/]+|\\[.*])(:\\d+)?(/.*)?");

    /**
     * This method is to create new connection information
     *
     * @param name name of the connection
     * @return  the newly created connection information
     */
    @Override
    public ConnectionInformation createNewConnectionInformation(String name) {
        //It's better to get the default values from ParameterUtility methods instead of creating one from scratch.
        List<ConfigurationParameter> OPCUAConfig = Lists.newArrayList(
                ParameterUtility.getCPBuilder(PARAMETER_ENDPOINT_URL)
                        .build());
        // The endpoint parameter is the only key, grouped under GROUP_OPCUA_CONFIG; validate, test
        // and the operators read it by that group-qualified key.
        ConnectionConfiguration configuration = new ConnectionConfigurationBuilder(name, getType())
                .withDescription("This is an OPC-UA connection")
                .withKeys(GROUP_OPCUA_CONFIG, OPCUAConfig)
                .build();
        return new ConnectionInformationBuilder(configuration).build();

    }

    /**
     * Use this method to obtain the singleton instance of OPCUAConnectionHandler.
     *
     * @return the singleton instance of OPCUAConnectionHandler.
     */
    public static OPCUAConnectionHandler getInstance() {
        return INSTANCE;
    }

    /**
     * This method will be called when this connection type is being registered. Plugin developers can initialize
     * necessary components for the ConnectionHandler here.
     */
    @Override
    public void initialize() {
        // developers are expected to initialize necessary items here.
    }

    /**
     * This method checks if the ConnectionHandler is initialized.
     *
     * @return a boolean flag indicating isInitialized state.
     */
    @Override
    public boolean isInitialized() {
        // Nothing needs setting up, so the handler reports itself ready from construction.
        return true;
    }

    /**
     * This method identifies the type name of the ConnectionHandler.
     *
     * @return unique type identifier of the ConnectionHandler.
     */
    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public ValidationResult validate(ConnectionInformation object) {
        // Keys are stored as "group.parameter", giving "opc-ua_config.endpoint_url".
        String key = GROUP_OPCUA_CONFIG + "." + PARAMETER_ENDPOINT_URL;
        ConnectionConfiguration configuration = object.getConfiguration();
        ConfigurationParameter parameter = configuration.getParameter(key);
        boolean urlSet = ParameterUtility.isValueSet(parameter);

        if (!urlSet) {
            return ValidationResult.failure("test.connection_failed", Collections.singletonMap(key,
                    "URL cannot be empty"), "URL cannot be empty");

        }
        String endPointURL = parameter.getValue();

        // An injected value comes from a value provider and is only known at runtime, so its
        // format is not checked here.
        if (!(parameter.isInjected() || pattern.matcher(endPointURL).matches())) {
            return ValidationResult.failure("test.connection_failed", Collections.singletonMap(key,
                    "Not accepted URL format"), "Not accepted URL format");
        }

        // all checks passed successfully
        return ValidationResult.success("validation.success");
    }

    /**
     * This method helps to configure how the connection testing has to be carried out.
     *
     * @param testContext
     * 		ConnectionTestContext use this object to perform the requested test.
     * @return a TestResult that holds the test result.
     * @see TestResult
     */
    @Override
    public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {

        // Resolves injected values so the client receives the actual endpoint text.
        Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(testContext.getSubject(),
                null, false);

        String endPointURL = values.get(GROUP_OPCUA_CONFIG + "." + PARAMETER_ENDPOINT_URL);

        try {
            // create the client here
            OpcUaClient client = OpcUaClient.create(endPointURL);
            client.connect().get();
            client.disconnect();

        } catch (Exception e) {
            // A UaException of the client's own, such as one for a server with no matching endpoint, has no cause.
            return TestResult.failure("test.connection_failed", (e.getCause() != null ? e.getCause() : e).getMessage());
        }

        return TestResult.success("test.success");

    }

}
