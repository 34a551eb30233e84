/*
 * Protocol step that repeats its own tasks nbLoop times. Its content is inherited from
 * AbstractProtocol, to which it adds only the count. JAXB writes it as a loopTask element. The
 * accessors are hand-written here rather than generated by Lombok.
 */
package com.ralmevio.velnotia.device.api.model.protocol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * Protocol task: repeats its own tasks a number of times.
 * </p>
 */
@XmlRootElement(name = "loopTask")
@XmlAccessorType(XmlAccessType.FIELD)
public class LoopTask extends AbstractProtocol implements ProtocolTask {

    /**
     * Written as an nbLoop element. It stays 0 when it is never set or is absent from the XML.
     */
    @XmlElement(name = "nbLoop")
    private int nbLoop;

    public int getNbLoop() {
        return this.nbLoop;
    }

    public void setNbLoop(final int nbLoop) {
        this.nbLoop = nbLoop;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.LOOP;
    }

    /**
     * Appends the inherited toString, so the loop's content prints after its count.
     */
    @Override
    public String toString() {
        return "LoopTask [nbLoop=" + nbLoop + ", " + super.toString() + "]";
    }
}
