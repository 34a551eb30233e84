/*
 * Runs a list of update actions in order and journals its progress to files in the update
 * workspace. Before each action, the actions not yet started are saved to remainingUpdate.xml.
 * Each completed action that supports rollback is pushed onto rollbackUpdate.xml with its rollback
 * parameters. If any action throws ActionException, a FATAL report is sent for the request and the
 * journaled rollbacks are run newest first. In both cases the workspace is then deleted and the
 * agent and gateway are marked running and ACTIVE.
 */
package com.ralmevio.eobject.backend.core.action;

import com.ralmevio.eobject.backend.core.action.exception.ActionException;
import com.ralmevio.eobject.backend.core.action.impl.SendReportAction;
import com.ralmevio.eobject.backend.core.launch.LaunchAgent;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.tools.helper.ActionHelper;
import com.ralmevio.eobject.backend.core.tools.helper.FileHelper;
import com.ralmevio.eobject.core.model.enums.DeviceStatus;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes the update actions in sequence and rolls them back on failure.
 */
public class UpdateExecutor implements Runnable {

	/** The Constant Logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateExecutor.class);

	/**
	 * Progress counter for reports. It advances once per SendReportAction, so it counts reports
	 * rather than actions.
	 */
	private int currentStep;
	private int numberOfSteps;
	private List<ExecutableAction> executableActions;
	private DeviceMessage request;

	/** The list of remaining actions. */
	private List<ExecutableAction> remainingActions = new ArrayList<ExecutableAction>();

	/**
	 * The parameterized constructor
	 * @param actions
	 * @throws ActionException
	 */
	public UpdateExecutor(int currentStep, int numberOfSteps, List<ExecutableAction> actions, DeviceMessage request)
			throws ActionException {
		super();
		this.currentStep = currentStep;
		this.numberOfSteps = numberOfSteps;
		for (ExecutableAction action : actions) {
			action.checkParameters();
		}
		this.executableActions = actions;
		this.request = request;
		remainingActions.addAll(actions);
		// Field initializers run before this body, so this load replaces the empty list. Any
		// entries already in rollbackUpdate.xml are kept, and new ones are added in front of them.
		rollbackActions = ActionHelper.loadActions("/opt/e-object-agent/updateWorkSpace", "rollbackUpdate.xml");
	}

	/** The rollback actions. */
	private List<ExecutableAction> rollbackActions = new ArrayList<ExecutableAction>();

	/**
	 * This method execute the action and save actions states.
	 */
	@Override
	public void run() {
		LOGGER.debug("update start");
		try {
			for (ExecutableAction current : executableActions) {

				if (current instanceof SendReportAction) {
					((SendReportAction) current).setCurrentStep(currentStep);
					((SendReportAction) current).setNumberOfSteps(numberOfSteps);
					((SendReportAction) current).setRequest(request);
					currentStep++;
				}

				// The head is removed before execute runs, so remainingUpdate.xml never lists the
				// action in progress. With actions A, B, C, the file holds B, C while A runs.
				remainingActions.remove(0);
				ActionHelper.saveActions(remainingActions, "/opt/e-object-agent/updateWorkSpace", "remainingUpdate.xml");
				current.execute();
				if (current.isRollback()) {
					// Parameters are swapped to the rollback ones and the action is inserted at
					// index 0. After A then B, the file reads B, A, so rollback undoes them in
					// reverse order.
					current.setParameters(current.getRollbackParameters());
					rollbackActions.add(0, current);

					ActionHelper.saveActions(rollbackActions, "/opt/e-object-agent/updateWorkSpace",
							"rollbackUpdate.xml");
				}
			}
		} catch (ActionException ex) {

			LOGGER.warn("following exception was thrown", ex);
			LOGGER.debug("run rollback action");
			
			//Mark rollback started
			File rstarted = new File("/opt/e-object-agent/updateWorkSpace", "rollback-started");
			try {
				rstarted.createNewFile();
			} catch (IOException e) {
				// Cannot be created
			}
			
			//Report error
			DeviceMessage report = MessageHelper.createResponse(this.request);
			report.setCurrentStep(this.currentStep);
			report.setNumberOfSteps(this.numberOfSteps);
			report.setLevel(MessageLevel.FATAL);
			report.getValues().put("error_message", ex.toString());
			report.getValues().put("error_code", "500");			
			GatewayManager.getInstance().getSenderImpl().sendMessage(report);

			// Rollback reads the journal file, not the field. Each entry is dropped from the file
			// before its rollback runs, so the file lists only rollbacks not yet begun.
			List<ExecutableAction> rollbackActions = ActionHelper.loadActions("/opt/e-object-agent/updateWorkSpace",
					"rollbackUpdate.xml");
			List<ExecutableAction> rollbackActionsCopy = new ArrayList<ExecutableAction>(rollbackActions);
			for (ExecutableAction current : rollbackActions) {
				rollbackActionsCopy.remove(0);
				ActionHelper.saveActions(rollbackActionsCopy, "/opt/e-object-agent/updateWorkSpace",
						"rollbackUpdate.xml");
				current.rollback(current.getParameters());
			}
		}
		// Runs after success and after rollback alike.
		FileHelper.deleteFile("/opt/e-object-agent/updateWorkSpace");
		LaunchAgent.setCurrentStatus("running");
		GatewayManager.getInstance().getGateway().setStatus(DeviceStatus.ACTIVE);
		GatewayManager.getInstance().saveGateway();
		LOGGER.debug("update finish");
	}

}
