// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator.ports;

public class InputPorts extends Ports<InputPort> {

	public InputPort createPort(String name, Class<?> expectedType) {
		return add(new InputPort(name));
	}
}
