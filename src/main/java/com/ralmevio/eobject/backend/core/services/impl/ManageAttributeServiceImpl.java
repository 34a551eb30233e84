/*
 * Applies updateAttribute requests to the gateway held by GatewayManager. The request carries a
 * JSON DeviceAttributeWrapper under attributesToUpdate. Each attribute is checked, then written
 * either to a gateway field found by reflection (group "general") or to a matching dynamic
 * attribute, and then passed to the overridable specificTreatment hook. Attributes that fail with
 * EObjectCoreException are logged and skipped, the gateway is saved once after the loop, and the
 * response lists only the successful attributes as JSON under updatedAttributes; any other failure
 * gives a FATAL 500 response.
 */
package com.ralmevio.eobject.backend.core.services.impl;

import com.google.gson.Gson;
import com.ralmevio.eobject.backend.core.exception.CheckArgumentException;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.services.GatewayService;
import com.ralmevio.eobject.backend.core.subscription.SubscriptionType;
import com.ralmevio.eobject.core.dto.DeviceAttribute;
import com.ralmevio.eobject.core.dto.DeviceAttributeWrapper;
import com.ralmevio.eobject.core.exception.EObjectCoreException;
import com.ralmevio.eobject.core.model.DynamicAttribute;
import com.ralmevio.eobject.core.model.Gateway;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageHelper;
import com.ralmevio.eobject.device.api.MessageLevel;
import com.ralmevio.eobject.device.api.MessageType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageAttributeServiceImpl implements GatewayService {

  /**
   * Logger
   */
  private static final Logger LOGGER =
      LoggerFactory.getLogger(ManageAttributeServiceImpl.class);
  
  private static final String UPDATE_ATTRIBUTE_ACTION = "updateAttribute";
  private static final String ATTRIBUTES_TO_UPDATE = "attributesToUpdate";
  private static final String UPDATED_ATTRIBUTES = "updatedAttributes";

  /**
   * Accepts any arguments; a missing or unparsable attributesToUpdate is detected later in
   * updateAttribute and answered with a 500 response.
   */
  @Override
  public void checkActionArgumentsAvailability(String actionName, MessageType type,
      Map<String, String> values) throws CheckArgumentException {
  }

  @Override
  public boolean hasAction(String actionName) {
    return UPDATE_ATTRIBUTE_ACTION.equals(actionName);
  }

  @Override
  public List<DeviceMessage> run(DeviceMessage message) {
    // Any other action name gets a FATAL 404 error response.
    if (UPDATE_ATTRIBUTE_ACTION.equals(message.getActionName())) {
      return Arrays.asList(updateAttribute(message));
    } else {
      DeviceMessage response =
          MessageHelper.createResponseError(message, MessageLevel.FATAL, 404, "action not found");
      LOGGER.error("action not found : {}", response);
      return Arrays.asList(response);
    }
  }

  /**
   * The action is request/response only, hence no subscription, a period of -1 and no events.
   */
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

  /**
   * updateAttribute
   * 
   * @param message : updateAttribute message
   * @return {@link DeviceMessage} : response message
   */
  private DeviceMessage updateAttribute(DeviceMessage message) {
    DeviceMessage responseMessage;
    try {
      LOGGER.info("perform action {}", UPDATE_ATTRIBUTE_ACTION);
      // Every attribute modifies this same gateway object, which is saved once after the loop.
      Gateway gateway = GatewayManager.getInstance().getGateway();
      DeviceAttributeWrapper wrapper =
          extractDeviceAttributes(message.getValues(), ATTRIBUTES_TO_UPDATE);
      List<DeviceAttribute> updatedAttributes = new ArrayList<DeviceAttribute>();
      for (DeviceAttribute deviceAttribute : wrapper.getDeviceAttributes()) {
        // Only EObjectCoreException is caught per attribute; any other exception, such as a
        // NullPointerException, leaves the loop for the outer catch, so the save is skipped and a
        // 500 is returned.
        try {
          checkDeviceAttribute(deviceAttribute);
          // The group match is exact and case-sensitive, so "General" goes to the dynamic
          // attribute path.
          if ("general".equals(deviceAttribute.getGroup())) {
            updateGeneralAttribute(gateway, deviceAttribute.getName(),
                deviceAttribute.getValue());
          }
          else {
            updateDynamicAttribute(gateway, deviceAttribute.getGroup(), deviceAttribute.getName(),
                deviceAttribute.getValue());
          }

          // specific treatment on updated attribute
          specificTreatment(deviceAttribute);

          // Reached only when the check, the update and specificTreatment all succeed; if
          // specificTreatment throws, the value already set on the gateway stays and is saved, yet
          // the attribute is missing from the response.
          updatedAttributes.add(deviceAttribute);
        } catch (EObjectCoreException e) {
          // attribute did not well updated
          LOGGER.warn("following exception was thrown", e);
        }
      }
      // The gateway is saved even when no attribute was updated.
      GatewayManager.getInstance().saveGateway();

      // build response
      responseMessage = MessageHelper.createResponse(message);
      DeviceAttributeWrapper updatedWrapper = new DeviceAttributeWrapper();
      updatedWrapper.getDeviceAttributes().addAll(updatedAttributes);
      // For example, three attributes sent with one blank value give two attributes in
      // updatedAttributes.
      responseMessage.getValues().put(UPDATED_ATTRIBUTES,
          new Gson().toJson(updatedWrapper, DeviceAttributeWrapper.class));
    } catch (Throwable e) {
      LOGGER.error("following exception was thrown", e);
      responseMessage =
          MessageHelper.createResponseError(message, MessageLevel.FATAL, 500, e.toString());
    }
    return responseMessage;
  }

  /**
   * extractDeviceAttributes
   * 
   * @param values : values of {@link DeviceMessage}
   * @param key : key of value to extract
   * @return {@link DeviceAttributeWrapper} : wrapper of a list of {@link DeviceAttribute}
   * @throws EObjectCoreException : exception to handle
   */
  private DeviceAttributeWrapper extractDeviceAttributes(Map<String, String> values, String key)
      throws EObjectCoreException {
    // The values map holds strings, so toString below returns the JSON text unchanged.
    Object attributes = values.get(key);
    if (attributes == null) {
      throw new EObjectCoreException("values of deviceMessage do not contain key " + key);
    }
    DeviceAttributeWrapper wrapper =
        new Gson().fromJson(attributes.toString(),
            DeviceAttributeWrapper.class);
    // Gson returns null for empty input, for example an empty string under the key, and that case
    // is reported here.
    if (wrapper == null) {
      throw new EObjectCoreException("value " + attributes + " of key " + key + " is unavailable");
    }
    return wrapper;
  }
  
  /**
   * updateDynamicAttribute
   * 
   * @param gateway : gateway to update attribute
   * @param group : group of attribute
   * @param name : name of attribute
   * @param value : value of attribute
   * @throws EObjectCoreException : exception to handle
   */
  private void updateDynamicAttribute(Gateway gateway, String group, String name, String value)
      throws EObjectCoreException {
    DynamicAttribute dynamicAttribute = null;
    // The loop has no break, so if several dynamic attributes share both group and name, the last
    // one in the list is updated.
    for (DynamicAttribute attr : gateway.getDynamicAttributes()) {
      if (attr.getGroup().equals(group) && attr.getName().equals(name)) {
        dynamicAttribute = attr;
      }
    }
    if (dynamicAttribute == null) {
      throw new EObjectCoreException("dynamicAttribute with name " + name + " in group " + group
          + " is unavailable");
    }
    // The value is stored as the given string, with no type conversion, unlike general attributes.
    dynamicAttribute.setValue(value);
  }

  /**
   * updateGeneralAttribute
   * 
   * @param gateway : gateway to update attribute
   * @param name : name of attribute
   * @param value : value of name
   * @throws EObjectCoreException : exception to handle
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void updateGeneralAttribute(Gateway gateway, String name, String value)
      throws EObjectCoreException {
    LOGGER.debug("update general attribute name={}, value={}", name, value);
    try {
      // The field is looked up by the attribute name on the runtime class and its superclasses, so
      // a field of any visibility can be targeted if its type is allowed.
      Field field = getFieldRecursively(gateway.getClass(), name);
      field.setAccessible(true);
      // Among primitives only int and long are accepted; a boolean field, for example, is
      // rejected.
      if (field.getType().isPrimitive()) {
        if (Integer.TYPE.equals(field.getType())) {
          // Integer.valueOf("12a") throws NumberFormatException, a subclass of
          // IllegalArgumentException, which is caught below and rethrown as EObjectCoreException,
          // so that attribute is skipped.
          field.set(gateway, Integer.valueOf(value));
        }
        else if (Long.TYPE.equals(field.getType())) {
          field.set(gateway, Long.valueOf(value));
        }
        else {
          throw new EObjectCoreException("you are not allowed to modify fieldName=" + name);
        }
      }
      else if (String.class.equals(field.getType())) {
        field.set(gateway, value);
      }
      else if (Integer.class.equals(field.getType())) {
        field.set(gateway, Integer.valueOf(value));
      }
      else if (Long.class.equals(field.getType())) {
        field.set(gateway, Long.valueOf(value));
      } else if (field.getType().isEnum()) {
        // Enum.valueOf needs the exact constant name, and an unknown name throws
        // IllegalArgumentException, handled as above; the raw cast is needed because the enum type
        // is known only at run time.
        field.set(gateway, Enum.valueOf((Class) field.getType(), value));
      }else {
        throw new EObjectCoreException("you are not allowed to modify fieldName=" + name);
      }

      field.setAccessible(false);
    } catch (IllegalArgumentException e) {
      // Each reflection failure becomes an EObjectCoreException, so the caller skips just this
      // attribute instead of failing the whole request.
      throw new EObjectCoreException("an IllegalArgumentException was thrown : " + e.getMessage(), e);
    } catch (NoSuchFieldException e) {
      throw new EObjectCoreException("given fieldName does not exist : " + e.getMessage(), e);
    } catch (SecurityException e) {
      throw new EObjectCoreException(e.getMessage(), e);
    } catch (IllegalAccessException e) {
      throw new EObjectCoreException(e.getMessage(), e);
    }
  }

  /**
   * getFieldRecursively
   * 
   * @param clazz : class to extend to find a field of field recursively
   * @param fieldName : name of field to retrieve
   * @return field
   * @throws NoSuchFieldException : exception to handle
   */
  private Field getFieldRecursively(Class<?> clazz, String fieldName) throws NoSuchFieldException {
    Field field;
    try {
      // getDeclaredField sees only the fields declared on that exact class, whatever their
      // visibility, which is why the superclasses are walked.
      field = clazz.getDeclaredField(fieldName);
    } catch (NoSuchFieldException e) {
      Class<?> superClass = clazz.getSuperclass();
      if (superClass == null) {
        // Once the top of the hierarchy is reached, the exception thrown for the last class tried
        // is rethrown.
        throw e;
      } else {
        field = getFieldRecursively(superClass, fieldName);
      }
    }
    return field;
  }

  /**
   * checkDeviceAttribute
   * 
   * @param deviceAttribute : {@link DeviceAttribute} to check
   * @throws EObjectCoreException : exception to handle
   */
  private void checkDeviceAttribute(DeviceAttribute deviceAttribute) throws EObjectCoreException {
    String group = deviceAttribute.getGroup();
    String name = deviceAttribute.getName();
    String value = deviceAttribute.getValue();
    // Values are checked after trimming, so " " is rejected, and a general String field cannot be
    // set to a blank value this way.
    if (group == null || group.trim().isEmpty()) {
      throw new EObjectCoreException("group of an attribute can not be null or empty : "
          + deviceAttribute);
    }
    if (name == null || name.trim().isEmpty()) {
      throw new EObjectCoreException("name of an attribute can not be null or empty : "
          + deviceAttribute);
    }
    if (value == null || value.trim().isEmpty()) {
      throw new EObjectCoreException("value of an attribute can not be null or empty : "
          + deviceAttribute);
    }
  }

  /**
   * override it if needed
   * 
   * @param deviceAttribute : {@link DeviceAttribute} to make specific treatment
   * @throws EObjectCoreException : exception to handle
   */
  protected void specificTreatment(DeviceAttribute deviceAttribute) throws EObjectCoreException {
    // The default hook only logs. An override runs after each value has been set, and throwing
    // EObjectCoreException leaves that attribute out of the response.
    LOGGER.info("no specific treatment for {}", deviceAttribute);
  }

}
