// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator.ports.metadata;

import java.util.ArrayList;
import java.util.List;

public class MDTransformer {

	private final List<MDTransformationRule> rules = new ArrayList<>();

	public void addRule(MDTransformationRule rule) {
		rules.add(rule);
	}
}
