/*
 * Reports a new gateway status to the service through EObjectServiceCaller, accepting only the
 * ACTIVE and UPGRADING values of DeviceStatus. execute validates the status entry, sends it, and
 * when rollback is enabled records ACTIVE as the status to restore. rollback merges those entries
 * and runs execute again, so undoing sends ACTIVE.
 */
package com.ralmevio.eobject.backend.core.action.impl;

import com.ralmevio.eobject.backend.core.action.ExecutableAction;
import com.ralmevio.eobject.backend.core.action.exception.ActionException;
import com.ralmevio.eobject.backend.core.eobjectservice.EObjectServiceCaller;
import com.ralmevio.eobject.core.model.enums.DeviceStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeStatusAction extends ExecutableAction{

	private static final Logger LOGGER = LoggerFactory.getLogger(ChangeStatusAction.class);

	private static final String STATUS_KEY = "status";

	@Override
	public void checkParameters() throws ActionException {
		LOGGER.info("check parameters for change status action : {}", this.parameters);

		String status = this.parameters.get(STATUS_KEY);
		if(status == null)
			throw new ActionException(STATUS_KEY + " entry is missing in parameters");

		List<DeviceStatus> expected = Arrays.asList(DeviceStatus.ACTIVE, DeviceStatus.UPGRADING);

		try{
			// valueOf is case-sensitive and throws IllegalArgumentException for unknown names;
			// that and the rejection on the next line both land in the catch and surface with the
			// same "invalid" message.
			DeviceStatus currentStatus = DeviceStatus.valueOf(status);
			if(!expected.contains(currentStatus)) throw new ActionException("current status is " + status + ", expected are " + expected);
		}catch (Throwable e  ) {
			LOGGER.warn("following exception was thrown", e);
			throw new ActionException("status " + status + " is invalid, one of following status is expected " +  expected);
		}

	}

	@Override
	public void execute() throws ActionException {
		LOGGER.info("change status : {}", this.parameters);

		this.checkParameters();

		String status = this.parameters.get(STATUS_KEY);

		try{
			// The status stored for rollback is ACTIVE whatever status is being set.
			DeviceStatus currentStatus = DeviceStatus.ACTIVE;
			DeviceStatus gatewayStatus = DeviceStatus.valueOf(status);
			EObjectServiceCaller.updateGatewayStatus(gatewayStatus);

			//set parameters used for rollback in case of exception
			if(this.rollback){
				this.rollbackParameters.put(STATUS_KEY, String.valueOf(currentStatus));
			}
		}catch (Throwable e) {
			throw new ActionException(e);
		}
	}


	@Override
	public void rollback(Map<String, String> parameters) {
		this.parameters.putAll(parameters);

		try {
			// Failures during rollback are logged and not rethrown.
			this.execute();
		} catch (ActionException e) {
			LOGGER.warn("following exception was thrown", e);
		}
	}


}
