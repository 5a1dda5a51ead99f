// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator.ports;

public class InputPort extends Port {

	InputPort(String name) {
		super(name);
	}
}
