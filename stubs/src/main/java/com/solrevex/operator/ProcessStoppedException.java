// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator;

public class ProcessStoppedException extends OperatorException {

	public ProcessStoppedException() {
		super("process stopped");
	}
}
