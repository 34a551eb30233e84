/*
 * Supplies one shared subscription store, built on first use, whose concrete class is named at
 * launch. getInstance loads that class through the context class loader, creates it and calls
 * init. Subscriptions are found by their id string. The ids can be listed all at once, or only the
 * periodic or only the event-driven ones. add, update and remove report their outcome as a
 * boolean, whose meaning each implementation defines.
 */
package com.ralmevio.eobject.backend.core.managers;

import com.ralmevio.eobject.backend.core.subscription.DeviceSubscription;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager des subscriptions (cle = requestId du message de subscription)
 * 
 */
public abstract class SubscriptionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubscriptionManager.class);

    /**
     * Shared by every caller and guarded by the class lock that getInstance holds.
     */
    private static SubscriptionManager instance;
    /**
     * Must be set before the first getInstance. It is ignored once an instance exists.
     */
    private static String implementationName;

    /**
     * Built on the first call from implementationName, then init() loads the stored and the
     * auto-start subscriptions.
     */
    public static synchronized SubscriptionManager getInstance() {
        if (instance == null) {
            // Without a class name every call fails until setImplementationName is called.
            if (implementationName == null) {
                throw new RuntimeException(
                        "implementation of SubscriptionManager not specified in launch class");
            } else {
                try {
                    // A loaded class that is not a SubscriptionManager fails this cast with an
                    // uncaught ClassCastException before instance is assigned.
                    instance = (SubscriptionManager) Thread.currentThread().getContextClassLoader()
                            .loadClass(implementationName).newInstance();
                    // Runs after the instance has been stored in the field.
                    instance.init();
                } catch (InstantiationException e) {
                    LOGGER.warn("following exception was thrown", e);
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    LOGGER.warn("following exception was thrown", e);
                    throw new RuntimeException(e);
                } catch (ClassNotFoundException e) {
                    LOGGER.warn("following exception was thrown", e);
                    throw new RuntimeException(e);
                }
            }
        }
        return instance;
    }

    public static void setImplementationName(String implementationName) {
        SubscriptionManager.implementationName = implementationName;
    }

    public abstract void init();

    /**
     * Three views of the ids: all of them, the periodic ones and the event-driven ones.
     */
    public abstract Collection<String> getSubscriptionIds();

    public abstract Collection<String> getPeriodicSubscriptionIds();

    public abstract Collection<String> getEventDrivenSubscriptionIds();

    /**
     * Looks up by the id that the subscription itself holds through getId.
     */
    public abstract DeviceSubscription get(String subscriptionId);

    /**
     * The boolean results let callers see whether the store accepted the change.
     */
    public abstract boolean add(DeviceSubscription subscription);

    public abstract boolean update(DeviceSubscription subscription);

    public abstract boolean remove(String subscriptionId);

}
