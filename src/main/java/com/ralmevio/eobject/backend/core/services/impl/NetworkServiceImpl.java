/*
 * Answers the ping action with a plain response built from the request, so a caller can check that
 * the gateway replies; any other action gets a FATAL 404 error response. No arguments are checked,
 * and the action neither subscribes nor sends events, hence the fixed return values.
 */
package com.ralmevio.eobject.backend.core.services.impl;

import com.ralmevio.eobject.backend.core.exception.CheckArgumentException;
import com.ralmevio.eobject.backend.core.services.GatewayService;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkServiceImpl implements GatewayService {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory
      .getLogger(NetworkServiceImpl.class);
  private static final String PING_ACTION = "ping";

  @Override
  public List<DeviceMessage> run(DeviceMessage message) {
    if (PING_ACTION.equals(message.getActionName())) {
      return Arrays.asList(ping(message));
    } else {
      DeviceMessage response = MessageHelper.createResponseError(message,
          MessageLevel.FATAL, 404, "action not found");
      LOGGER.error("action not found : {}", response);
      return Arrays.asList(response);
    }
  }

  @Override
  public SubscriptionType getSubscriptionType(String actionName) {
    return SubscriptionType.NO_SUBSCRIPTION;
  }

  @Override
  public long getPeriodInMillisecond(String actionName, Map<String, String> values) {
    return -1;
  }

  @Override
  public boolean hasToSendEvent(String actionName, Map<String, String> oldValues,
      Map<String, String> currentValues) {
    return false;
  }

  @Override
  public void checkActionArgumentsAvailability(String actionName, MessageType type,
      Map<String, String> values) throws CheckArgumentException {
  }

  @Override
  public boolean hasAction(String actionName) {
    // Equals is called on the argument here, so actionName must not be null, unlike the other
    // services, which compare from the constant.
    return actionName.equals(PING_ACTION);
  }

  private DeviceMessage ping(DeviceMessage message) {
    LOGGER.info("perform action {}", PING_ACTION);
    // No values are added; the response carries only what createResponse puts into it.
    return MessageHelper.createResponse(message);
  }

}
