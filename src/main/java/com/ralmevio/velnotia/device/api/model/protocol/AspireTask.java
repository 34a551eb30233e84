/*
 * Protocol step that aspirates a volume on top of what the tip already holds. JAXB writes it as an
 * aspireTask element, and Lombok generates the bean code.
 */
package com.ralmevio.velnotia.device.api.model.protocol;

import com.ralmevio.velnotia.device.api.model.pipetman.AspirateSpeed;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * Protocol task: aspirates a volume, adding it to what the tip holds.
 * </p>
 */
@XmlRootElement(name = "aspireTask")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AspireTask implements ProtocolTask {

    private double volume;
    private AspirateSpeed aspirateSpeed;
    private String text;
    private boolean auto;

    /**
     * The fields match AspireNormalTask exactly, so only this constant and the element name keep
     * the two tasks apart.
     */
    @Override
    public TaskType getTaskType() {
        return TaskType.ASPIRE;
    }
}
