// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection.util;

/**
 * A success carries no message, so getMessage gives null; messageKey shows only in toString.
 */
public class TestResult {

	private final boolean success;
	private final String messageKey;
	private final String message;

	TestResult(boolean success, String messageKey, String message) {
		this.success = success;
		this.messageKey = messageKey;
		this.message = message;
	}

	public static TestResult success(String messageKey) {
		return new TestResult(true, messageKey, null);
	}

	public static TestResult failure(String messageKey, String message) {
		return new TestResult(false, messageKey, message);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return (success ? "success" : "failure") + " (" + messageKey + ")" + (message == null ? "" : ": " + message);
	}
}
