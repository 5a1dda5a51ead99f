// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.SetRelation;

public class TablePassThroughRule implements MDTransformationRule {

	private final InputPort inputPort;
	private final OutputPort outputPort;
	private final SetRelation relation;

	public TablePassThroughRule(InputPort inputPort, OutputPort outputPort, SetRelation relation) {
		this.inputPort = inputPort;
		this.outputPort = outputPort;
		this.relation = relation;
	}
}
