/*
 * Carries one message as a plain bean that JAXB serializes field by field, with both dates going
 * through DateAdapter and the values map through MapAdapter. Beside the identity fields (device,
 * service, action and request id) it holds the type, level, dates, validity, a step position
 * within a multi-step exchange, and free name/value pairs.
 */
package com.ralmevio.eobject.device.api;

import com.ralmevio.eobject.device.api.xml.MapAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Message exchanged with the e-object server. The field names are the JSON keys (MessageHelper)
 * and the XML element names. Messages start at step 1 of 1 with an empty values map.
 */
@XmlRootElement(name = "deviceMessage")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceMessage {

    private String deviceId;

    private String serviceName;

    private String actionName;

    private String requestId;

    private MessageType type;

    private MessageLevel level;

    /**
     * Converted by DateAdapter in XML; with FIELD access the annotation sits on the field, not on
     * the getter.
     */
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date date;

    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date sendingDate;

    /**
     * In seconds; 0 or less means no expiry.
     */
    private int validityTime;

    /**
     * The defaults make a fresh message a single-step one, step 1 of 1; a three-part exchange
     * would go through steps 1, 2 and 3 with numberOfSteps set to 3.
     */
    private int currentStep = 1;

    private int numberOfSteps = 1;

    /**
     * Starts as an empty HashMap so callers can put into getValues() right away; setValues can
     * still replace it with null.
     */
    @XmlJavaTypeAdapter(MapAdapter.class)
    private Map<String, String> values = new HashMap<String, String>();

    public String getActionName() {
        return actionName;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public Date getDate() {
        return date;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public MessageLevel getLevel() {
        return level;
    }

    public int getNumberOfSteps() {
        return numberOfSteps;
    }

    public String getRequestId() {
        return requestId;
    }

    public Date getSendingDate() {
        return sendingDate;
    }

    public String getServiceName() {
        return serviceName;
    }

    public MessageType getType() {
        return type;
    }

    public int getValidityTime() {
        return validityTime;
    }

    public Map<String, String> getValues() {
        // Returns the live map, not a copy, so changes go straight into the message.
        return values;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setCurrentStep(int currentStep) {
        // Any value is accepted; keeping currentStep between 1 and numberOfSteps is up to the
        // caller.
        this.currentStep = currentStep;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLevel(MessageLevel level) {
        this.level = level;
    }

    public void setNumberOfSteps(int numberOfSteps) {
        this.numberOfSteps = numberOfSteps;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setSendingDate(Date sendingDate) {
        this.sendingDate = sendingDate;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public void setValidityTime(int validityTime) {
        this.validityTime = validityTime;
    }

    public void setValues(Map<String, String> values) {
        // Stores the given map itself, so later changes by the caller show up in the message.
        this.values = values;
    }

    @Override
    public String toString() {
        // Lists every field, values included, in declaration order.
        return "DeviceMessage [deviceId=" + deviceId + ", serviceName=" + serviceName + ", actionName=" + actionName + ", requestId=" + requestId + ", type=" + type
                + ", level=" + level + ", date=" + date + ", sendingDate=" + sendingDate + ", validityTime=" + validityTime + ", currentStep=" + currentStep
                + ", numberOfSteps=" + numberOfSteps + ", values=" + values + "]";
    }
}
