/*
 * Protocol step that purges the tip and carries only a text and an auto flag. JAXB writes it as a
 * purgeTask element.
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
 * Protocol task: purges the tip.
 * </p>
 */
@XmlRootElement(name = "purgeTask")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PurgeTask implements ProtocolTask {

    /**
     * Null unless set, since the no-argument constructor leaves it empty.
     */
    private String text;
    private boolean auto;

    @Override
    public TaskType getTaskType() {
        return TaskType.PURGE;
    }
}
