// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.parameter;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date and time, written as yyyy-MM-dd HH:mm:ss in this machine's time zone; it has no default.
 */
public class ParameterTypeDate extends ParameterType {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public ParameterTypeDate(String key, String description, boolean optional, boolean expert) {
		super(key, description, null);
	}

	public static Date getParameterAsDate(String key, Operator operator) throws UserError {
		String value = operator.getParameterAsString(key);
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(value == null ? "" : value);
		} catch (ParseException e) {
			throw new UserError(operator, "parameter_value_not_date", key, value, DATE_FORMAT);
		}
	}
}
