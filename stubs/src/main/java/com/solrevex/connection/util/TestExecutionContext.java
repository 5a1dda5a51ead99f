// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.connection.util;

/**
 * What a connection test runs on.
 */
public class TestExecutionContext<T> {

	private final T subject;

	public TestExecutionContext(T subject) {
		this.subject = subject;
	}

	public T getSubject() {
		return subject;
	}
}
