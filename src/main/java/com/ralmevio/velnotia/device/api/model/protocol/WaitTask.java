/*
 * A protocol task that JAXB binds as the element waitTask, with a double duration and a text;
 * getTaskType always reports WAIT.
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
 * Protocol task: waits a duration, in seconds.
 * </p>
 */
@XmlRootElement(name = "waitTask")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WaitTask implements ProtocolTask {

    /**
     * Because it is a primitive, it reads 0.0 when the field is never set or is absent from the
     * XML.
     */
    private double duration;
    private String text;

    @Override
    public TaskType getTaskType() {
        return TaskType.WAIT;
    }
}
