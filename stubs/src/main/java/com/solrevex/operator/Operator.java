// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator;

import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.metadata.MDTransformer;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A step of a process: the studio sets its parameters, hands data to its input ports and runs doWork.
 */
public abstract class Operator {

	private final OperatorDescription description;
	private final InputPorts inputPorts = new InputPorts();
	private final OutputPorts outputPorts = new OutputPorts();
	private final MDTransformer transformer = new MDTransformer();
	private final OperatorProgress progress = new OperatorProgress();
	private final Map<String, String> parameters = new HashMap<>();

	public Operator(OperatorDescription description) {
		this.description = description;
	}

	public abstract void doWork() throws OperatorException;

	public List<ParameterType> getParameterTypes() {
		return new ArrayList<>();
	}

	public InputPorts getInputPorts() {
		return inputPorts;
	}

	public OutputPorts getOutputPorts() {
		return outputPorts;
	}

	public MDTransformer getTransformer() {
		return transformer;
	}

	public OperatorProgress getProgress() {
		return progress;
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	/**
	 * The value the studio set, else the default of the parameter's type.
	 */
	public String getParameterAsString(String key) throws UserError {
		if (parameters.containsKey(key)) {
			return parameters.get(key);
		}
		ParameterType type = getParameterType(key);
		Object defaultValue = type == null ? null : type.getDefaultValue();
		return defaultValue == null ? null : defaultValue.toString();
	}

	public boolean getParameterAsBoolean(String key) throws UserError {
		return Boolean.parseBoolean(getParameterAsString(key));
	}

	public int getParameterAsInt(String key) throws UserError {
		String value = getParameterAsString(key);
		int number;
		try {
			number = Integer.parseInt(value == null ? "" : value.trim());
		} catch (NumberFormatException e) {
			throw new UserError(this, "parameter_value_not_integer", key, value);
		}
		ParameterType type = getParameterType(key);
		if (type instanceof ParameterTypeInt) {
			ParameterTypeInt range = (ParameterTypeInt) type;
			if (number < range.getMinValue() || number > range.getMaxValue()) {
				throw new UserError(this, "parameter_value_out_of_range", key, number);
			}
		}
		return number;
	}

	/**
	 * Stops the operator where the thread that runs it was interrupted.
	 */
	public void checkForStop() throws ProcessStoppedException {
		if (Thread.currentThread().isInterrupted()) {
			throw new ProcessStoppedException();
		}
	}

	private ParameterType getParameterType(String key) {
		for (ParameterType type : getParameterTypes()) {
			if (type.getKey().equals(key)) {
				return type;
			}
		}
		return null;
	}
}
