// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection;

import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;

/**
 * Creates, validates and tests the connections of one type.
 */
public interface ConnectionHandler {

	ConnectionInformation createNewConnectionInformation(String name);

	void initialize();

	boolean isInitialized();

	String getType();

	ValidationResult validate(ConnectionInformation object);

	TestResult test(TestExecutionContext<ConnectionInformation> testContext);
}
