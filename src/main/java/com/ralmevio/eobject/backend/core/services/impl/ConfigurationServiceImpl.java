/*
 * Answers two gateway-level requests on the agent configuration held by ConfigurationManager: one
 * returns every configuration entry, and the other replaces the value of one property that already
 * exists. checkActionArgumentsAvailability validates only the set request. run dispatches on the
 * action name to a private handler that builds the response, turning any thrown exception into a
 * FATAL 500 error response and an unknown action into a FATAL 404. Neither action subscribes or
 * sends periodic events, so the subscription, period and event methods return fixed values.
 */
package com.ralmevio.eobject.backend.core.services.impl;

import com.ralmevio.eobject.backend.core.exception.CheckArgumentException;
import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.services.GatewayService;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigurationServiceImpl implements GatewayService {

  /**
   * Logger
   */
  private static final Logger LOGGER =
      LoggerFactory.getLogger(ConfigurationServiceImpl.class);

  private static final String GET_CONFIGURATION_ACTION = "getConfiguration";
  private static final String SET_CONFIGURATION_ACTION = "setConfiguration";

  private static final String PROPERTY_NAME_KEY = "propertyName";
  private static final String PROPERTY_VALUE_KEY = "propertyValue";

  private static final String AGENT_PASSWORD_KEY = "agent.password";
  private static final String MASKED_VALUE = "******";

  @Override
  public boolean hasAction(String actionName) {
    // Equals is called on the constants, so a null or unknown name simply gives false.
    return GET_CONFIGURATION_ACTION.equals(actionName)
        || (SET_CONFIGURATION_ACTION.equals(actionName));
  }

  @Override
  public void checkActionArgumentsAvailability(String actionName, MessageType type,
      Map<String, String> values) throws CheckArgumentException {
    // The checks run in order and stop at the first failure; for example {propertyName:
    // "stomp.port", propertyValue: "  "} passes the first three checks and fails on the blank
    // value. Other actions, including getConfiguration, are accepted with any values.
    if (SET_CONFIGURATION_ACTION.equals(actionName)) {
      if (!values.containsKey(PROPERTY_NAME_KEY)) {
        throw new CheckArgumentException("key " + PROPERTY_NAME_KEY
            + " not found in request values");
      } else if (!ConfigurationManager.getInstance().getConfiguration().containsKey(
          values.get(PROPERTY_NAME_KEY))) {
        throw new CheckArgumentException("key " + values.get(PROPERTY_NAME_KEY)
            + " not found in configuration of agent");
      } else if (!values.containsKey(PROPERTY_VALUE_KEY)) {
        throw new CheckArgumentException("key " + PROPERTY_VALUE_KEY
            + " not found in request values");
      } else if (values.get(PROPERTY_VALUE_KEY).trim().length() == 0) {
        throw new CheckArgumentException("key " + PROPERTY_VALUE_KEY
            + " is empty in request values");
      }
    }
  }

  @Override
  public List<DeviceMessage> run(DeviceMessage message) {
    // function switch
    if (GET_CONFIGURATION_ACTION.equals(message.getActionName())) {
      // Arrays.asList wraps the single response in a fixed-size one-element list.
      return Arrays.asList(getConfiguration(message));
    } else if (SET_CONFIGURATION_ACTION.equals(message.getActionName())) {
      return Arrays.asList(setConfiguration(message));
    } else {
      DeviceMessage response =
          MessageHelper
              .createResponseError(message, MessageLevel.FATAL, 404, "action not found");
      LOGGER.error("action not found : {}", message);
      return Arrays.asList(response);
    }
  }

  @Override
  public SubscriptionType getSubscriptionType(String actionName) {
    // No subscription, a period of -1 and never sending an event mark both actions as plain
    // request/response.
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

  /**
   * getConfiguration
   * 
   * @param message : getConfiguration request message
   * @return response of the request
   */
  private DeviceMessage getConfiguration(DeviceMessage message) {
    DeviceMessage response;
    try {
      response =
          MessageHelper.createResponse(message);

      Map<String, String> configuration =
          ConfigurationManager.getInstance().getConfiguration();
      for (Map.Entry<String, String> entry : configuration.entrySet()) {
        String value = entry.getValue();
        // Only a non-null value under agent.password is replaced; every other entry, including a
        // null password, is copied as it is.
        if (AGENT_PASSWORD_KEY.equals(entry.getKey()) && value != null) {
          // the password itself is never sent back
          value = MASKED_VALUE;
        }
        // Entries are added to the values map of the response created from the request.
        response.getValues().put(entry.getKey(), value);
      }
    } catch (Throwable e) {
      LOGGER.warn("following exception was thrown", e);
      // The error response carries the exception text as its message.
      response =
          MessageHelper.createResponseError(message, MessageLevel.FATAL, 500,
              e.toString());
    }
    return response;
  }

  /**
   * setConfiguration
   * 
   * @param message : setConfiguration request message
   * @return response of the request
   */
  private DeviceMessage setConfiguration(DeviceMessage message) {
    DeviceMessage response;
    try {
      // No validation is done here; the checks live in checkActionArgumentsAvailability, and a
      // missing key simply yields a null name or value.
      String propertyName =
          message.getValues().get(PROPERTY_NAME_KEY);
      String propertyValue =
          message.getValues().get(PROPERTY_VALUE_KEY);
      // A one-entry map is handed over, so ConfigurationManager receives only the changed property
      // and not the whole configuration.
      Map<String, String> configuration = new HashMap<String, String>();
      configuration.put(propertyName, propertyValue);
      ConfigurationManager.getInstance().setConfiguration(configuration);
      // The response is created only after the update returns, so a failing update yields the 500
      // error instead.
      response =
          MessageHelper.createResponse(message);
    } catch (Throwable e) {
      LOGGER.warn("following exception was thrown", e);
      response =
          MessageHelper.createResponseError(message, MessageLevel.FATAL, 500,
              e.toString());
    }
    return response;
  }


}
