package com.ralmevio.velnotia.device.api.model.protocol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * <p>
 * Provides common methods for the objects containing tasks.
 * </p>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractProtocol {

    /**
     * <p>
     * List of tasks, serialized inside a "tasks" element.
     * </p>
     */
    @XmlElementWrapper(name = "tasks")
    @XmlElementRefs({ @XmlElementRef(type = AspireNormalTask.class), @XmlElementRef(type = AspireTask.class),
            @XmlElementRef(type = BeeperTask.class), @XmlElementRef(type = DispenseAllTask.class), @XmlElementRef(type = DispenseTask.class),
            @XmlElementRef(type = MixTask.class), @XmlElementRef(type = PurgeTask.class), @XmlElementRef(type = RepetitiveTask.class),
            @XmlElementRef(type = ReverseTask.class), @XmlElementRef(type = WaitForUserActionTask.class), @XmlElementRef(type = WaitTask.class),
            @XmlElementRef(type = LoopTask.class) })
    private List<ProtocolTask> tasks = new ArrayList<ProtocolTask>();

    /**
     * <p>
     * Add a {@link ReverseTask} to the list of tasks.
     * </p>
     * 
     * @param task to add.
     */
    public void addReverseTask(final ReverseTask task) {
        // Tasks keep the order they were added in. The list marshals to XML in that order, inside
        // the "tasks" wrapper.
        this.tasks.add(task);
    }

    /**
     * <p>
     * Add a {@link RepetitiveTask} to the list of tasks.
     * </p>
     * 
     * @param task to add.
     */
    public void addRepetitiveTask(final RepetitiveTask task) {
        this.tasks.add(task);
    }

    /**
     * <p>
     * Add a {@link AspireTask} to the list of tasks.
     * </p>
     * 
     * @param task to add.
     */
    public void addAspireTask(final AspireTask task) {
        // There is no null check, so a null task is stored as it is and shows up in getTasks and
        // toString.
        this.tasks.add(task);
    }

    /**
     * <p>
     * Add a {@link AspireNormalTask} to the list of tasks.
     * </p>
     * 
     * @param task to add.
     */
    public void addAspireNormalTask(final AspireNormalTask task) {
        this.tasks.add(task);
    }

    /**
     * <p>
     * Add a {@link BeeperTask} to the list of tasks.
     * </p>
     * 
     * @param task to add.
     */
    public void addBeeperTask(final BeeperTask task) {
        this.tasks.add(task);
    }

    /**
     * <p>
     * Add a {@link DispenseAllTask} to the list of tasks.
     * </p>
     * 
     * @param task to add.
     */
    public void addDispenseAllTask(final DispenseAllTask task) {
        this.tasks.add(task);
    }

    /**
     * <p>
     * Add a {@link DispenseTask} to the list of tasks.
     * </p>
     * 
     * @param task to add.
     */
    public void addDispenseTask(final DispenseTask task) {
        this.tasks.add(task);
    }

    /**
     * <p>
     * Add a {@link MixTask} to the list of tasks.
     * </p>
     * 
     * @param task to add.
     */
    public void addMixTask(final MixTask task) {
        this.tasks.add(task);
    }

    /**
     * <p>
     * Add a {@link PurgeTask} to the list of tasks.
     * </p>
     * 
     * @param task to add.
     */
    public void addPurgeTask(final PurgeTask task) {
        this.tasks.add(task);
    }

    /**
     * <p>
     * Add a {@link WaitTask} to the list of tasks.
     * </p>
     * 
     * @param task to add.
     */
    public void addWaitTask(final WaitTask task) {
        this.tasks.add(task);
    }

    /**
     * <p>
     * Add a {@link WaitForUserActionTask} to the list of tasks.
     * </p>
     * 
     * @param task to add.
     */
    public void addWaitForUserActionTask(final WaitForUserActionTask task) {
        this.tasks.add(task);
    }

    /**
     * Returns the list of tasks.
     * 
     * @return the list of tasks
     */
    public List<ProtocolTask> getTasks() {
        // Returns the live list, not a copy. Changes made by a caller alter this protocol and its
        // XML form.
        return this.tasks;
    }

    /**
     * Adds an additional {@link ProtocolTask} to the list of tasks.
     * 
     * @param task {@link ProtocolTask} to add
     */
    protected void addTask(final ProtocolTask task) {
        // Lets subclasses add task kinds that have no public adder here, such as LoopTask in
        // Protocol. Any added task must be one of the classes in the XmlElementRefs on tasks, or
        // JAXB cannot map it when marshalling.
        this.tasks.add(task);
    }

    @Override
    public String toString() {
        // Each task's own toString decides how it appears. Protocol embeds this text inside its
        // own brackets.
        return "tasks=" + tasks;
    }

}
