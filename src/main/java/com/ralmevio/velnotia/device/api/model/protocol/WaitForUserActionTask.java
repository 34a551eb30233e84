/*
 * A protocol task that JAXB marshals as the element waitForUserActionTask, binding fields
 * directly. Its one field, text, travels with it, while getTaskType always reports
 * WAIT_FOR_USER_ACTION.
 */
package com.ralmevio.velnotia.device.api.model.protocol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * Protocol task: waits until the user presses the button.
 * </p>
 */
@XmlRootElement(name = "waitForUserActionTask")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WaitForUserActionTask implements ProtocolTask {

    private String text;

    @Override
    public TaskType getTaskType() {
        // The task type is a fixed return value, not a field, so field access leaves it out of the
        // XML.
        return TaskType.WAIT_FOR_USER_ACTION;
    }
}
