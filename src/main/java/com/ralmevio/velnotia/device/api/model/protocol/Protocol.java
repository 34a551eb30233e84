package com.ralmevio.velnotia.device.api.model.protocol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * Contains all the elements (displayed below) in order to describe the protocol.
 * </p>
 * <ul>
 * <li>A list of tasks, each task corresponds to a pipetman mode, such as <i>aspirate</i> or <i>dispense all</i>.</li>
 * <li>The protocol name.</li>
 * <li>The protocol startup position.</li>
 * <li>The protocol timestamp.</li>
 * <li>The optimization and automatic pressuring flags.</li>
 * </ul>
 * 
 */
@XmlRootElement(name = "protocol")
@XmlAccessorType(XmlAccessType.FIELD)
public class Protocol extends AbstractProtocol {

    /**
     * <p>
     * The protocol name.
     * </p>
     */
    @XmlElement(name = "name")
    private String name;

    /**
     * <p>
     * True if optimization is enabled for next protocol run.
     * </p>
     */
    @XmlElement(name = "optimization")
    private boolean optimization;

    /**
     * <p>
     * The protocol startup position.
     * </p>
     */
    @XmlElement(name = "position")
    private int position;

    /**
     * <p>
     * True if automatic pressuring is enabled for next protocol run.
     * </p>
     */
    @XmlElement(name = "pressuringAuto")
    private boolean pressuringAuto;

    /**
     * <p>
     * The protocol timestamp.
     * </p>
     */
    @XmlElement(name = "timestamp")
    private long timestamp;

    /**
     * Returns the name of the {@link Protocol}.
     * 
     * @return the name of the {@link Protocol}
     */
    public String getName() {
        // Null until setName is called or the XML holds a "name" element.
        return this.name;
    }

    /**
     * Sets the name of the {@link Protocol}.
     * 
     * @param name {@link String} value representing the {@link Protocol}'s name
     */
    public void setName(final String name) {
        // With XmlAccessType.FIELD, JAXB writes fields directly when unmarshalling. Checks added
        // to these setters would therefore not run for protocols read from XML.
        this.name = name;
    }

    /**
     * Returns the position of the {@link Protocol}.
     * 
     * @return the position of the {@link Protocol}
     */
    public int getPosition() {
        // Defaults to 0 when never set or absent from the XML. No range is enforced here.
        return this.position;
    }

    /**
     * Sets the position of the {@link Protocol}.
     * 
     * @param position {@code int} value representing the {@link Protocol} 's position
     */
    public void setPosition(final int position) {
        this.position = position;
    }

    /**
     * Returns the timestamp of the {@link Protocol}.
     * 
     * @return the timestamp of the {@link Protocol}
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Sets the timestamp of this {@link Protocol}.
     * 
     * @param timestamp {@code long} value of the timestamp
     */
    public void setTimestamp(final long timestamp) {
        // Stored as given: no unit, sign or range is checked, and an unset value stays 0.
        this.timestamp = timestamp;
    }

    /**
     * Indicates if optimization is enabled or disabled for the next protocol execution.
     * 
     * @return true for enabled, false for disabled
     */
    public boolean isOptimization() {
        // False by default, both for a new object and for XML without an "optimization" element.
        return this.optimization;
    }

    /**
     * Sets the optimization mode for this {@link Protocol}.
     * 
     * @param optimization {@code boolean} for YES or NO for optimization mode
     */
    public void setOptimization(final boolean optimization) {
        this.optimization = optimization;
    }

    /**
     * Indicates if automatic pressuring is enabled or disabled for the next protocol execution.
     * 
     * @return true for enabled, false for disabled
     */
    public boolean isPressuringAuto() {
        // False by default, both for a new object and for XML without a "pressuringAuto" element.
        return this.pressuringAuto;
    }

    /**
     * Sets the pressuring mode for this {@link Protocol}.
     * 
     * @param pressuringAuto {@code boolean} for YES or NO for automatic pressuring
     */
    public void setPressuringAuto(final boolean pressuringAuto) {
        this.pressuringAuto = pressuringAuto;
    }

    /**
     * <p>
     * Add a {@link LoopTask} to the list of tasks.
     * </p>
     * 
     * @param task to add.
     */
    public void addLoopTask(final LoopTask task) {
        // Goes through the protected addTask because only Protocol offers a loop adder. Other
        // AbstractProtocol subclasses cannot add a LoopTask through a public method.
        addTask(task);
    }

    @Override
    public String toString() {
        // A fresh protocol prints as "Protocol [name=null, position=0, timestamp=0,
        // optimization=false, pressuringAuto=false, tasks=[]]".
        return "Protocol [name=" + name + ", position=" + position + ", timestamp=" + timestamp + ", optimization=" + optimization
                + ", pressuringAuto=" + pressuringAuto + ", " + super.toString() + "]";
    }

}
