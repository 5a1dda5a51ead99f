// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator.ports;

public class OutputPorts extends Ports<OutputPort> {

	public OutputPort createPort(String name) {
		return add(new OutputPort(name));
	}

	/**
	 * A port that passes on an object from an input port; the operator delivers it there.
	 */
	public OutputPort createPassThroughPort(String name) {
		return createPort(name);
	}
}
