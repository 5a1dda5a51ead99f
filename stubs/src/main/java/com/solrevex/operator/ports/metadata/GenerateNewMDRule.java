// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.table.TableMetaData;

public class GenerateNewMDRule implements MDTransformationRule {

	private final OutputPort outputPort;
	private final TableMetaData metaData;

	public GenerateNewMDRule(OutputPort outputPort, TableMetaData metaData) {
		this.outputPort = outputPort;
		this.metaData = metaData;
	}
}
