package com.ralmevio.eobject.backend.core.services;

import com.ralmevio.eobject.backend.core.exception.CheckArgumentException;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageType;

import java.util.List;
import java.util.Map;

public interface DeviceService {

  /**
   * hasAction
   * 
   * @param actionName : the name of the action
   * @return true if the action is well known
   */
  boolean hasAction(String actionName);

  /**
   * checkActionArgumentsAvailability
   * 
   * @param actionName : the name of the action
   * @param values : values of action
   * @throws CheckArgumentException : exception to handle
   */
  void checkActionArgumentsAvailability(String actionName, MessageType type,
      Map<String, String> values) throws CheckArgumentException;

  /**
   * getSubscriptionType
   * 
   * @param actionName : the name of the action
   * @return the corresponding subscription type of the action
   */
  SubscriptionType getSubscriptionType(String actionName);

  /**
   * run
   * 
   * @param message : deviceMessage to run
   * @return response from this message
   */
  List<DeviceMessage> run(DeviceMessage message);

  /**
   * getPeriodInMillisecond
   * 
   * @param actionName : name of action
   * @param values : values of action
   * @return delay between each execution (in millisecond) of an event action
   */
  long getPeriodInMillisecond(String actionName, Map<String, String> values);

  /**
   * hasToSendEvent
   * 
   * @param actionName : the name of the action
   * @param oldValues : the old values of the action
   * @param currentValues : the current values of the action
   * @return true if the gateway must send an event
   */
  boolean hasToSendEvent(String actionName, Map<String, String> oldValues,
      Map<String, String> currentValues);

}
