/*
 * Builds typed reads and writes of pipette data on a single abstract sendCommand that subclasses
 * provide. Each read helper calls readCommand, which sends a READ operation and rejects an empty
 * reply. The helper then converts the first value to an int, a Date or bytes, or joins all the
 * values into a string. Writes go through writeCommand as a WRITE operation and return nothing.
 */
package com.ralmevio.velnotia.device.internal.pipette.impl;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.pipette.PipetteCommonAPI;
import com.ralmevio.velnotia.device.internal.gecp.MessageParameter;
import com.ralmevio.velnotia.device.internal.model.OperationType;
import com.ralmevio.velnotia.device.internal.model.PipetteData;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPipetteCommonAPI implements PipetteCommonAPI {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPipetteCommonAPI.class);

	protected int readInt(PipetteData data) throws DeviceAPIException {
		LOGGER.info("reading int for data {} ...", data);
		Object[] result = readCommand(data);
		try {
			// Only the first reply value is used, and whitespace is trimmed, so " 42 " parses to
			// 42. Any parse failure, or a null value, becomes a DeviceAPIException.
			return Integer.parseInt(result[0].toString().trim());
		} catch (Throwable e) {
			throw new DeviceAPIException(String.format("reading data %s returned a non integer value : response=%s", data, result[0]));
		}
	}

	protected Date readDate(PipetteData data) throws DeviceAPIException {
		LOGGER.info("reading date for data {} ...", data);
		Object[] result = readCommand(data);
		try {
			// The reply counts seconds and is multiplied into milliseconds, so 86400 becomes
			// 86400000.
			return new Date(Long.parseLong(result[0].toString().trim()) * 1000);
		} catch (Throwable e) {
			throw new DeviceAPIException(String.format("reading data %s returned a non long value : response=%s", data, result[0]));
		}
	}

	protected String readString(PipetteData data, MessageParameter... messageParameters) throws DeviceAPIException {
		LOGGER.info("reading string for data {} and params {} ...", data, messageParameters);
		// GECP splits a reply text on its commas into several values: they are joined back
		return Arrays.stream(readCommand(data, messageParameters)).map(String::valueOf).collect(Collectors.joining(",")).trim();
	}

	protected byte[] readBytes(PipetteData data, Object... parameters) throws DeviceAPIException {
		LOGGER.info("reading bytes for data {} ...", data);
		Object[] result = readCommand(data, parameters);
		// instanceof is false for null, so a null first value is also rejected here.
		if (!(result[0] instanceof byte[])) {
			throw new DeviceAPIException(String.format("reading data %s returned a non bytes value", data));
		}
		return (byte[]) result[0];
	}

	protected void writeDate(PipetteData data, Date date) throws DeviceAPIException {
		LOGGER.info("writting date {} for data {} ...", date, data);
		// Sends whole seconds, because integer division drops the milliseconds: 1500 ms is written
		// as 1. This is the reverse of readDate.
		writeCommand(data, date.getTime() / 1000);
	}

	protected Object[] readCommand(PipetteData data, Object... parameters) throws DeviceAPIException {
		LOGGER.info("reading command for data {}, params = {} ...", data, parameters);
		Object[] response = sendCommand(OperationType.READ, data, parameters);
		LOGGER.info("read -> {}", (Object) response);
		// This check lets every read helper index result[0] without a bounds error.
		if (response.length == 0) {
			throw new DeviceAPIException(String.format("reading data %s returned no values", data));
		}
		return response;
	}

	protected void writeCommand(PipetteData data, Object... parameters) throws DeviceAPIException {
		LOGGER.info("writting command for data {}, values = {} ...", data, parameters);
		sendCommand(OperationType.WRITE, data, parameters);
	}

	/**
	 * Subclasses perform the transport. The returned array holds the reply values for READ, while
	 * writeCommand ignores it.
	 */
	protected abstract Object[] sendCommand(OperationType operationType, PipetteData pipetteDataRequested, Object... parameters)
			throws DeviceAPIException;
}
