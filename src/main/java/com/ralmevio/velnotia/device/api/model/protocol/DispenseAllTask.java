/*
 * Protocol step that empties the tip at a DispenseSpeed, written by JAXB as a dispenseAllTask
 * element.
 */
package com.ralmevio.velnotia.device.api.model.protocol;

import com.ralmevio.velnotia.device.api.model.pipetman.DispenseSpeed;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * Protocol task: dispenses all that the tip holds.
 * </p>
 */
@XmlRootElement(name = "dispenseAllTask")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DispenseAllTask implements ProtocolTask {

    /**
     * There is no volume field, because the amount is whatever the tip holds. Only speed, text and
     * the auto flag are stored.
     */
    private DispenseSpeed dispenseSpeed;
    private String text;
    private boolean auto;

    @Override
    public TaskType getTaskType() {
        return TaskType.DISPENSE_ALL;
    }
}
