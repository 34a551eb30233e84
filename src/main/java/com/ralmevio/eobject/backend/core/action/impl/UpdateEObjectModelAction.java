/*
 * Pushes the gateway model to the service in two calls through EObjectServiceCaller, first the XML
 * description and then the attributes. It takes no parameters, so checkParameters accepts
 * anything, and rollback does nothing.
 */
package com.ralmevio.eobject.backend.core.action.impl;

import com.ralmevio.eobject.backend.core.action.ExecutableAction;
import com.ralmevio.eobject.backend.core.action.exception.ActionException;
import com.ralmevio.eobject.backend.core.eobjectservice.EObjectServiceCaller;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateEObjectModelAction extends ExecutableAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateEObjectModelAction.class);

	@Override
	public void checkParameters() throws ActionException {}

	@Override
	public void execute() throws ActionException {
		LOGGER.info("update eobject model");

		try {
			// An IOException from the first call stops the action before the attributes are sent.
			EObjectServiceCaller.updateGatewayWithXML();
			EObjectServiceCaller.updateGatewayAttributes();
		} catch (IOException e) {
			throw new ActionException(e);
		}
	}

	@Override
	public void rollback(Map<String, String> parameters) {}
}
