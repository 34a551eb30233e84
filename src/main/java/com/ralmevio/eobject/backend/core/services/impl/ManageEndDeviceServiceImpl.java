/*
 * Handles deleteEndDevice requests by removing the end device with the given id from the gateway
 * held by GatewayManager and then saving the gateway. Arguments are checked only for REQUEST
 * messages of that action, which must carry endDeviceId. run dispatches on the action name,
 * answering an unknown action with a FATAL 404 and any failure during deletion, including an
 * unknown id, with a FATAL 500 that carries the exception text.
 */
package com.ralmevio.eobject.backend.core.services.impl;

import com.ralmevio.eobject.backend.core.exception.CheckArgumentException;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.services.GatewayService;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.core.model.EndDevice;
import com.ralmevio.eobject.core.model.Gateway;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageEndDeviceServiceImpl implements GatewayService {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory
      .getLogger(ManageEndDeviceServiceImpl.class);
  private static final String DELETE_END_DEVICE_ACTION = "deleteEndDevice";

  @Override
  public List<DeviceMessage> run(DeviceMessage message) {
    if (DELETE_END_DEVICE_ACTION.equals(message.getActionName())) {
      return Arrays.asList(deleteEndDevice(message));
    } else {
      DeviceMessage response = MessageHelper.createResponseError(message,
          MessageLevel.FATAL, 404, "action not found");
      LOGGER.error("action not found : {}", response);
      return Arrays.asList(response);
    }
  }

  @Override
  public SubscriptionType getSubscriptionType(String actionName) {
    // The action is request/response only, hence no subscription, a period of -1 and no events.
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
    if (DELETE_END_DEVICE_ACTION.equals(actionName)) {
      // Messages of this action with any other type pass without checks.
      if (MessageType.REQUEST == type) {
        if (values.get("endDeviceId") == null) {
          throw new CheckArgumentException("arguments do not contain key endDeviceId");
        }
      }
    }
  }

  @Override
  public boolean hasAction(String actionName) {
    return DELETE_END_DEVICE_ACTION.equals(actionName);
  }

  private DeviceMessage deleteEndDevice(DeviceMessage message) {
    DeviceMessage response;
    try {
      LOGGER.info("perform action {}", DELETE_END_DEVICE_ACTION);
      String endDeviceId =
          message.getValues().get("endDeviceId");

      // remove the end device from the gateway
      Gateway gateway = GatewayManager.getInstance().getGateway();
      EndDevice deviceToRemove = null;
      // The loop has no break, so with duplicate ids the last matching device is the one removed.
      for (EndDevice device : gateway.getDevices()) {
        if (device.getId().equals(endDeviceId)) {
          deviceToRemove = device;
        }
      }
      if (deviceToRemove == null) {
        // A plain Exception is enough because the outer catch turns it into the 500 response.
        throw new Exception("endDevice with id " + endDeviceId + " not found");
      }

      // The device is removed in memory before saving, so if saveGateway throws, the device is
      // already gone from the gateway object while the caller gets an error.
      gateway.getDevices().remove(deviceToRemove);
      GatewayManager.getInstance().saveGateway();

      response = MessageHelper.createResponse(message);
      // The response echoes every request value, so endDeviceId is returned to the caller.
      response.getValues().putAll(message.getValues());

    } catch (Throwable e) {
      LOGGER.error("following exception was thrown", e);
      response = MessageHelper.createResponseError(message,
          MessageLevel.FATAL, 500, e.toString());
    }
    return response;
  }

}
