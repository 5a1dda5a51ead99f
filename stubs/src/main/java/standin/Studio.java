// Plays the studio's part for this plug-in: starts it, creates and tests a connection and runs one operator.
// It is a stand-in, not the studio.
package standin;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.opcua_connector.PluginInitOPCUA_Connector;
import com.solrevex.extension.opcua_connector.connection.OPCUAConnectionHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Usage: Studio ENDPOINT_URL [OPERATOR_KEY [NAME=VALUE ...]]
 */
public final class Studio {

	private Studio() {
	}

	public static void main(String[] args) throws Exception {
		PluginInitOPCUA_Connector.initPlugin();
		PluginInitOPCUA_Connector.initGui(null);
		PluginInitOPCUA_Connector.initFinalChecks();
		PluginInitOPCUA_Connector.initPluginManager();

		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler(OPCUAConnectionHandler.TYPE);
		ConnectionInformation connection = handler.createNewConnectionInformation("opc-ua");
		connection.getConfiguration().getParameter(OPCUAConnectionHandler.GROUP_OPCUA_CONFIG + "."
				+ OPCUAConnectionHandler.PARAMETER_ENDPOINT_URL).setValue(args[0]);
		ValidationResult validation = handler.validate(connection);
		System.out.println("Validation: " + validation);
		if (!validation.isSuccess()) {
			System.exit(1);
		}
		TestResult test = handler.test(new TestExecutionContext<>(connection));
		System.out.println("Connection test: " + test);
		if (!test.isSuccess()) {
			System.exit(1);
		}
		if (args.length > 1) {
			try {
				Operator operator = run(args[1], new ConnectionInformationContainerIOObject(connection),
						Arrays.copyOfRange(args, 2, args.length));
				System.out.println(operator.getOutputPorts().getPortByName("exa").getData(Object.class));
				System.out.println("Connection: " + operator.getOutputPorts().getPortByName("con").getData(Object.class));
			} catch (UserError e) {
				System.out.println("Error: " + message(e));
				System.exit(1);
			}
		}
		System.exit(0);
	}

	/**
	 * Creates the operator of that key, sets the name=value parameters, hands it the connection at its "con" input and
	 * runs it.
	 */
	public static Operator run(String key, ConnectionInformationContainerIOObject connection, String... parameters)
			throws Exception {
		Operator operator = createOperator(key);
		for (String parameter : parameters) {
			String[] pair = parameter.split("=", 2);
			operator.setParameter(pair[0], pair.length > 1 ? pair[1] : "");
		}
		operator.getInputPorts().getPortByName("con").deliver(connection);
		operator.doWork();
		return operator;
	}

	/**
	 * Creates the operator of that key, as the plug-in's operator descriptor names it.
	 */
	public static Operator createOperator(String key) throws Exception {
		NodeList operators = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(Studio.class.getResourceAsStream("/OperatorsOPCUA_Connector.xml"))
				.getElementsByTagName("operator");
		for (int i = 0; i < operators.getLength(); i++) {
			Element operator = (Element) operators.item(i);
			if (key.equals(operator.getElementsByTagName("key").item(0).getTextContent())) {
				return Class.forName(operator.getElementsByTagName("class").item(0).getTextContent())
						.asSubclass(Operator.class)
						.getConstructor(OperatorDescription.class)
						.newInstance(new OperatorDescription(key));
			}
		}
		throw new IllegalArgumentException("No operator with the key " + key);
	}

	/**
	 * The message for the error's key from the plug-in's message file; the key and arguments where it has none.
	 */
	public static String message(UserError error) {
		ResourceBundle messages = ResourceBundle.getBundle("UserErrorMessagesOPCUA_Connector");
		return messages.containsKey(error.getErrorKey())
				? MessageFormat.format(messages.getString(error.getErrorKey()), error.getArguments())
				: error.getMessage();
	}
}
