/*
 * Protocol step that carries only a beeper status and is written by JAXB as a beeperTask element.
 * Unlike the pipetting tasks, it has no text or auto flag.
 */
package com.ralmevio.velnotia.device.api.model.protocol;

import com.ralmevio.velnotia.device.api.model.pipetman.BeepStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * Protocol task: switches the beeper on or off.
 * </p>
 */
@XmlRootElement(name = "beeperTask")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BeeperTask implements ProtocolTask {

    /**
     * Null after the no-argument constructor until it is set or read from XML.
     */
    private BeepStatus status;

    @Override
    public TaskType getTaskType() {
        return TaskType.BEEPER;
    }
}
