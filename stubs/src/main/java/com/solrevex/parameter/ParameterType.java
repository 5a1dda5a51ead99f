// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.parameter;

import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter an operator offers: its key, its default value and the conditions under which it is shown.
 */
public abstract class ParameterType {

	private final String key;
	private final String description;
	private final Object defaultValue;
	private final List<BooleanParameterCondition> conditions = new ArrayList<>();

	protected ParameterType(String key, String description, Object defaultValue) {
		this.key = key;
		this.description = description;
		this.defaultValue = defaultValue;
	}

	public String getKey() {
		return key;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void registerDependencyCondition(BooleanParameterCondition condition) {
		conditions.add(condition);
	}
}
