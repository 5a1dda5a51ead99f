// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator;

import java.util.Arrays;

/**
 * An error that the user can mend, named by its error key; the studio shows the message for that key.
 */
public class UserError extends OperatorException {

	private final String errorKey;
	private final Object[] arguments;

	public UserError(Operator operator, String errorKey, Object... arguments) {
		super(errorKey + " " + Arrays.toString(arguments));
		this.errorKey = errorKey;
		this.arguments = arguments;
	}

	public String getErrorKey() {
		return errorKey;
	}

	public Object[] getArguments() {
		return arguments;
	}
}
