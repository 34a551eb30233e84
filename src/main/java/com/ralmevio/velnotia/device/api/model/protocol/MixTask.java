/*
 * Protocol step that mixes a volume for a number of cycles, with its own aspirate and dispense
 * speeds. JAXB writes it as a mixTask element, and Lombok generates the bean code.
 */
package com.ralmevio.velnotia.device.api.model.protocol;

import com.ralmevio.velnotia.device.api.model.pipetman.AspirateSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.DispenseSpeed;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * Protocol task: mixes a volume a number of cycles.
 * </p>
 */
@XmlRootElement(name = "mixTask")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MixTask implements ProtocolTask {

    private double volume;
    private AspirateSpeed aspirateSpeed;
    private DispenseSpeed dispenseSpeed;
    /**
     * A plain int with no bounds check here. A value of 0 or less is stored as given.
     */
    private int nbCycles;
    private String text;
    private boolean auto;

    @Override
    public TaskType getTaskType() {
        return TaskType.MIX;
    }
}
