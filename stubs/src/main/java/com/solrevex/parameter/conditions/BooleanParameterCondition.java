// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.parameter.conditions;

import com.solrevex.operator.Operator;

/**
 * Shows a parameter only while another, boolean parameter holds the given value.
 */
public class BooleanParameterCondition {

	private final Operator operator;
	private final String conditionParameter;
	private final boolean becomeMandatory;
	private final boolean conditionValue;

	public BooleanParameterCondition(Operator operator, String conditionParameter, boolean becomeMandatory,
			boolean conditionValue) {
		this.operator = operator;
		this.conditionParameter = conditionParameter;
		this.becomeMandatory = becomeMandatory;
		this.conditionValue = conditionValue;
	}
}
