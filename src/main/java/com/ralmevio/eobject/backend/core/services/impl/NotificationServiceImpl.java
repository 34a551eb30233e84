/*
 * Answers a periodic "heartBeat" action and rejects every other action name with an error reply.
 * For subscription and renewal messages, checkActionArgumentsAvailability requires a positive
 * integer "period". getSubscriptionType then reports heartBeat as periodic, and
 * getPeriodInMillisecond turns that period into an interval. getPeriodInMillisecond parses
 * "period" without checking it, so it depends on that validation having passed first. run builds
 * the reply for each request, and hasToSendEvent never asks for event-based sending.
 */
package com.ralmevio.eobject.backend.core.services.impl;

import com.ralmevio.eobject.backend.core.exception.CheckArgumentException;
import com.ralmevio.eobject.backend.core.services.GatewayService;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationServiceImpl implements GatewayService {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationServiceImpl.class);

    /** the action performed */
    private static final String HEARTBEAT_ACTION = "heartBeat";

    /**
     * The returned list always holds exactly one message: the heartbeat reply, or a FATAL 404
     * error for an unknown action, which is also logged.
     */
    @Override
    public List<DeviceMessage> run(final DeviceMessage request) {
        // initialization
        final List<DeviceMessage> result = new ArrayList<DeviceMessage>();

        // main algorithm
        if (HEARTBEAT_ACTION.equals(request.getActionName())) {
            result.add(heartBeat(request));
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

    @Override
    public long getPeriodInMillisecond(final String actionName, final Map<String, String> arguments) {
        // -1 is the value kept for every action that has no periodic subscription.
        long result = -1;

        // main algorithm
        if (HEARTBEAT_ACTION.equals(actionName)) {
            // The seconds value is parsed as an int and multiplied by the long 1000L, so even
            // Integer.MAX_VALUE cannot overflow; a period of "30" gives 30000. A missing or
            // non-numeric period throws NumberFormatException here, which is why the argument
            // check has to pass first.
            result = Integer.parseInt(arguments.get("period")) * 1000L;
        } else {
            LOGGER.warn("action {} does not support periodic subscription", actionName);
        }

        // return result
        return result;
    }

    @Override
    public SubscriptionType getSubscriptionType(final String actionName) {
        // initialization
        SubscriptionType result = SubscriptionType.NO_SUBSCRIPTION;

        // main algorithm
        if (HEARTBEAT_ACTION.equals(actionName)) {
            result = SubscriptionType.PERIODIC_SUBSCRIPTION;
        }

        // return result
        return result;
    }

    /**
     * Always false whatever the old and new arguments are, so argument changes never trigger an
     * event from this service.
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
    public boolean hasAction(final String actionName) {
        return HEARTBEAT_ACTION.equals(actionName);
    }

    /**
     * Only subscription and renewal messages for heartBeat are validated; any other message type
     * or action passes without a check.
     */
    @Override
    public void checkActionArgumentsAvailability(final String actionName, final MessageType requestMessageType,
                    final Map<String, String> arguments) throws CheckArgumentException {
        // main algorithm
        if (Arrays.asList(MessageType.SUBSCRIPTION, MessageType.RENEWAL).contains(requestMessageType)
                        && HEARTBEAT_ACTION.equals(actionName)) {
            // period argument is mandatory
            final String period = arguments.get("period");
            if (period == null) {
                // not found
                throw new CheckArgumentException("the argument period is required");
            }

            // For example, "0" or "-5" fail the sign test with the "must be positive" message,
            // while "abc" or "1.5" fail parsing and get the "positive integer" message.
            try {
                // value must be positive
                if (Integer.parseInt(period) <= 0) {
                    throw new CheckArgumentException("the value " + period
                                    + " of argument period is not available : it must be positive");
                }
            } catch (NumberFormatException nfe) {
                throw new CheckArgumentException("the value " + period
                                + " of argument period is not available : it must be a positive integer");
            }
        }
    }

    /**
     * Manages the HeartBeatService and creates response
     *
     * @param request The DeviceMessage containing parameters to manage the HeartBeatService
     * 
     * @return the DeviceMessage containing the result of HeartBeatService's execution
     */
    private DeviceMessage heartBeat(final DeviceMessage request) {
        // The heartbeat reply carries nothing beyond what MessageHelper.createResponse builds from
        // the request.
        return MessageHelper.createResponse(request);
    }
}
