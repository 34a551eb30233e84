/*
 * Handles two control actions that restart either the agent service or the whole gateway by
 * running a shell command. run dispatches on the action name, and each restart method returns an
 * acknowledgement at once. Each restart method also starts a separate thread that waits about five
 * seconds and then executes the command through ProcessExecutor. If that thread fails, it sends a
 * FATAL error reply later through the gateway manager's sender. Neither action supports
 * subscriptions, events or argument checks.
 */
package com.ralmevio.eobject.backend.core.services.impl;

import com.ralmevio.eobject.backend.core.exception.CheckArgumentException;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.services.GatewayService;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.backend.core.tools.ProcessExecutor;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SoftwareControlServiceImpl implements GatewayService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoftwareControlServiceImpl.class);

    public static final String COMMAND_STOP_GATEWAY = "halt";
    public static final String COMMAND_RESTART_GATEWAY = "reboot";
    public static final String COMMAND_STOP_AGENT = "service eobject-agent stop";
    public static final String COMMAND_RESTART_AGENT = "service eobject-agent restart";

    /** the actions performed */
    private static final String RESTART_AGENT_ACTION = "restartAgent";
    private static final String RESTART_GATEWAY_ACTION = "restartGateway";

    @Override
    public boolean hasAction(final String actionName) {
        return RESTART_AGENT_ACTION.equals(actionName) || RESTART_GATEWAY_ACTION.equals(actionName);
    }

    /**
     * Exactly one message is returned per request; an unknown action yields a logged FATAL 404
     * error.
     */
    @Override
    public List<DeviceMessage> run(final DeviceMessage request) {
        // initialization
        final List<DeviceMessage> result = new ArrayList<DeviceMessage>();

        // main algorithm
        if (RESTART_AGENT_ACTION.equals(request.getActionName())) {
            result.add(restartAgent(request));
        } else if (RESTART_GATEWAY_ACTION.equals(request.getActionName())) {
            result.add(restartGateway(request));
        } else {
            // not found
            DeviceMessage response = MessageHelper.createResponseError(request, MessageLevel.FATAL, 404,
                            "action not found");

            LOGGER.error("action not found : {}", response);

            result.add(response);
        }

        // return result
        return result;
    }

    /**
     * -1 because neither action is periodic, matching getSubscriptionType, which reports
     * NO_SUBSCRIPTION for every name.
     */
    @Override
    public long getPeriodInMillisecond(final String actionName, final Map<String, String> arguments) {
        // initialization
        long result = -1;

        // return result
        return result;
    }

    @Override
    public SubscriptionType getSubscriptionType(final String actionName) {
        return SubscriptionType.NO_SUBSCRIPTION;
    }

    private DeviceMessage restartAgent(final DeviceMessage request) {
        LOGGER.info("restart agent");

        // This response is captured by the thread and used only when the command fails, as the
        // error reply sent later. It is a separate object from the acknowledgement returned at the
        // end of the method.
        final DeviceMessage response = MessageHelper.createResponse(request);
        new Thread(new Runnable() {
            @Override
            @SuppressWarnings("synthetic-access")
            public void run() {
                try {
                    try {
                        // The command starts about five seconds after this method has returned its
                        // acknowledgement. An interrupted or failed sleep is ignored and the
                        // command still runs.
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }

                    final ProcessExecutor exec = new ProcessExecutor(COMMAND_RESTART_AGENT);
                    exec.execute();
                } catch (Throwable th) {
                    LOGGER.debug("an error occured", th);
                    response.getValues().put("error_code", "500");
                    response.getValues().put("error_message", th.toString());
                    response.setLevel(MessageLevel.FATAL);

                    GatewayManager.getInstance().getSenderImpl().sendMessage(response);
                }
            }
        }).start();

        // The caller gets a plain success response built from the request, whatever the later
        // outcome of the command.
        return MessageHelper.createResponse(request);
    }

    /**
     * Same flow as restartAgent, but the thread runs COMMAND_RESTART_GATEWAY, so the restart
     * covers the whole gateway rather than only the agent service.
     */
    private DeviceMessage restartGateway(final DeviceMessage request) {
        LOGGER.info("restart gateway");

        final DeviceMessage response = MessageHelper.createResponse(request);
        new Thread(new Runnable() {
            @Override
            @SuppressWarnings("synthetic-access")
            public void run() {
                try {

                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }

                    final ProcessExecutor exec = new ProcessExecutor(COMMAND_RESTART_GATEWAY);
                    exec.execute();
                } catch (Throwable th) {
                    LOGGER.debug("an error occured", th);
                    response.getValues().put("error_code", "500");
                    response.getValues().put("error_message", th.toString());
                    response.setLevel(MessageLevel.FATAL);

                    GatewayManager.getInstance().getSenderImpl().sendMessage(response);
                }
            }
        }).start();

        return MessageHelper.createResponse(request);
    }

    /**
     * Always false, so no event is ever sent for these actions.
     */
    @Override
    public boolean hasToSendEvent(final String actionName, final Map<String, String> newArguments,
                    final Map<String, String> oldArguments) {
        // initialization
        boolean result = false;

        // return result
        return result;
    }

    @Override
    public void checkActionArgumentsAvailability(final String actionName, final MessageType requestMessageType,
                    final Map<String, String> arguments) throws CheckArgumentException {
        // nothing to do
    }
}
