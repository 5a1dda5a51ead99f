// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.parameter;

public class ParameterTypeInt extends ParameterType {

	private final int minValue;
	private final int maxValue;
	private final int defaultValue;

	public ParameterTypeInt(String key, String description, int minValue, int maxValue, int defaultValue) {
		this(key, description, minValue, maxValue, defaultValue, false);
	}

	public ParameterTypeInt(String key, String description, int minValue, int maxValue, int defaultValue,
			boolean expert) {
		super(key, description);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.defaultValue = defaultValue;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}
}
