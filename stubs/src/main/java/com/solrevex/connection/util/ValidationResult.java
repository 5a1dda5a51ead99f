// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection.util;

import java.util.Collections;
import java.util.Map;

/**
 * A test result that also names, for each setting at fault, what is wrong with it.
 */
public class ValidationResult extends TestResult {

	private final Map<String, String> parameterErrors;

	private ValidationResult(boolean success, String messageKey, Map<String, String> parameterErrors, String message) {
		super(success, messageKey, message);
		this.parameterErrors = parameterErrors;
	}

	public static ValidationResult success(String messageKey) {
		return new ValidationResult(true, messageKey, Collections.emptyMap(), null);
	}

	public static ValidationResult failure(String messageKey, Map<String, String> parameterErrors, String message) {
		return new ValidationResult(false, messageKey, parameterErrors, message);
	}

	public Map<String, String> getParameterErrors() {
		return parameterErrors;
	}
}
