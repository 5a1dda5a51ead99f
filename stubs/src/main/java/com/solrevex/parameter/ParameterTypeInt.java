// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.parameter;

public class ParameterTypeInt extends ParameterType {

	private final int minValue;
	private final int maxValue;

	public ParameterTypeInt(String key, String description, int minValue, int maxValue, int defaultValue) {
		this(key, description, minValue, maxValue, defaultValue, false);
	}

	public ParameterTypeInt(String key, String description, int minValue, int maxValue, int defaultValue,
			boolean expert) {
		super(key, description, defaultValue);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}
}
