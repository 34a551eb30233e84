package com.ralmevio.velnotia.device.internal.tools.formatter;

import com.google.common.io.BaseEncoding;
import com.ralmevio.velnotia.device.internal.gecp.DataParameter;
import com.ralmevio.velnotia.device.internal.gecp.MessageParameter;
import com.ralmevio.velnotia.device.internal.gecp.ParameterType;
import com.ralmevio.velnotia.device.internal.gecp.StringParameter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * <b>GECPMessageParameterFormatter</b> responsible of formatting parts of a GECPMessage to/from a String.
 * </p>
 */
public class GECPMessageParameterFormatter {
	private static final String BIN_END_TAG = ">]";
	private static final String BIN_START_TAG = "[<";
	private static final MessageFormat BIN_FORMAT = new MessageFormat(BIN_START_TAG + "{0}" + BIN_END_TAG);

	/**
	 * convert a list of {@link MessageParameter}s to a String.
	 * 
	 * @param parameters the list of parameters
	 * @return the string
	 */
	public static String toString(final List<MessageParameter> parameters) {
		// Parameters are joined with commas and no trailing separator. An empty list gives an
		// empty string.
		String parameter = "";
		if (!parameters.isEmpty()) {
			parameter = toString(parameters.get(0));
		}

		for (int i = 1; i < parameters.size(); i++) {
			parameter += "," + toString(parameters.get(i));
		}

		return parameter;
	}

	/**
	 * get a MessageParameter list from a String.
	 * 
	 * @param parametersString the string that represents a MessageParameter list
	 * @return the built MessageParameter list
	 */
	public static List<MessageParameter> fromString(final String parametersString) {
		List<MessageParameter> parameters = new ArrayList<MessageParameter>();

		// Splitting on every comma assumes no parameter text contains one; base64 never does. An
		// empty string yields one empty StringParameter, not an empty list.
		String[] parametersArray = parametersString.split(",");

		for (String parameter : parametersArray) {
			parameters.add(parameterFromString(parameter));
		}
		return parameters;
	}

	/**
	* get a MessageParameter from a String: a base64 DataParameter if the string is in binary format,
	* a StringParameter otherwise.
	* 
	* @param parameter the string that represents a MessageParameter
	* @return the built MessageParameter
	*/
	public static MessageParameter parameterFromString(final String parameter) {
		// A value framed as "[<...>]" is decoded as base64. Anything else falls back to a
		// StringParameter holding the raw text, including bad base64 inside the frame.
		try {
			String data = BIN_FORMAT.parse(parameter)[0].toString().trim();
			return new DataParameter(BaseEncoding.base64().decode(data));
		} catch (Throwable e) {
			return new StringParameter(parameter);
		}
	}

	/**
	 * convert a {@link MessageParameter} to a String.
	 * 
	 * @param parameter the parameter to convert
	 * @return the string representing the parameter
	 */
	public static String toString(final MessageParameter parameter) {
		// Every type other than DATA is cast to StringParameter.
		if (ParameterType.DATA == parameter.getType()) {
			return BIN_FORMAT.format(new Object[] { BaseEncoding.base64().encode(((DataParameter) parameter).getData()) });
		} else {
			return ((StringParameter) parameter).getData();
		}
	}
}
