/*
 * Sends a progress report answering an earlier DeviceMessage request. execute builds a response
 * with MessageHelper.createResponse, sets the step counters and the description value, and sends
 * it through the GatewayManager singleton's sender. setRequest must be called before execute or it
 * fails; the step setters are optional and both counters default to 1. rollback does nothing.
 */
package com.ralmevio.eobject.backend.core.action.impl;

import com.ralmevio.eobject.backend.core.action.ExecutableAction;
import com.ralmevio.eobject.backend.core.action.exception.ActionException;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendReportAction extends ExecutableAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(SendReportAction.class);

	public static final String DESCRIPTION_KEY = "description";

	/**
	 * Request being answered; set through setRequest and required by execute.
	 */
	private DeviceMessage request;
	/**
	 * Written into the response as its step position, e.g. setCurrentStep(2) and
	 * setNumberOfSteps(5) report step 2 of 5.
	 */
	private int currentStep = 1;
	private int numberOfSteps = 1;

	@Override
	public void checkParameters() throws ActionException {
		LOGGER.info("check parameters for send report action : {}",  this.parameters);

		String description = this.parameters.get(DESCRIPTION_KEY);

		if(description == null)
			throw new ActionException(DESCRIPTION_KEY + " entry is missing in parameters");

	}

	@Override
	public void execute() throws ActionException {
		LOGGER.info("send report : {}",  this.parameters);

		this.checkParameters();

		String description = this.parameters.get(DESCRIPTION_KEY);

		if(this.request!=null){
			DeviceMessage responseMsg = MessageHelper.createResponse(this.request);
			responseMsg.setCurrentStep(this.currentStep);
			responseMsg.setNumberOfSteps(this.numberOfSteps);
			// The description goes into the response values under the same key it had in the
			// parameters.
			responseMsg.getValues().put(DESCRIPTION_KEY, description);
			try{
				GatewayManager.getInstance().getSenderImpl().sendMessage(responseMsg);
			} catch (Throwable e) { 
				// Send failures are wrapped; checkParameters runs before the request test, so a
				// missing description is reported even when no request is set.
				throw  new ActionException(e);
			}
		}else{
			throw  new ActionException("request is null : build response impossible");
		}
	}

	//sets 	
	public void setRequest(DeviceMessage request) {
		this.request = request;
	}

	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}

	public void setNumberOfSteps(int numberOfSteps) {
		this.numberOfSteps = numberOfSteps;
	}


	@Override
	public void rollback(Map<String, String> parameters) {
		// not yet implemented
	}
}
