/*
 * Supplies one shared network manager, built on first use and named at launch. Its implementation
 * decides whether the network may be used, reacts to failed access and failed sends, and stores or
 * restores pending messages. getInstance loads the class through the context class loader, creates
 * it and calls init. A NetworkAccessor is attached separately through setNetworkAccessor and is
 * kept per instance.
 */
package com.ralmevio.eobject.backend.core.managers;

import com.ralmevio.eobject.device.api.DeviceMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager de l'acces reseau (echecs d'envoi, messages en attente)
 * 
 */
public abstract class NetworkManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkManager.class);

    /**
     * Shared by every caller and guarded by the class lock that getInstance holds.
     */
    private static NetworkManager instance;
    /**
     * Must be set before the first getInstance. It is ignored once an instance exists.
     */
    private static String implementationName;
    /**
     * Null until setNetworkAccessor is called. It is protected so that subclasses can call
     * tryNetworkAccess on it.
     */
    protected NetworkAccessor networkAccessor;

    /**
     * Built on the first call from implementationName, then init() prepares the queues.
     */
    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            if (implementationName == null) {
                throw new RuntimeException(
                        "implementation of NetworkManager not specified in launch class");
            } else {
                try {
                    instance = (NetworkManager) Thread.currentThread().getContextClassLoader()
                            .loadClass(implementationName).newInstance();
                    // init runs on the new instance only after it has been stored in the field.
                    instance.init();
                } catch (InstantiationException e) {
                    // Checked reflection failures are logged and rethrown unchecked; the instance
                    // is never assigned in these cases.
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
        NetworkManager.implementationName = implementationName;
    }

    /**
     * Not synchronized and not checked for null, so a later call replaces the accessor.
     */
    public void setNetworkAccessor(NetworkAccessor networkAccessor) {
        this.networkAccessor = networkAccessor;
    }

    public abstract void init();

    public abstract boolean isAllowedToAccessNetwork();

    public abstract void failToAccessNetwork();

    /**
     * Receives the message whose send failed; whether and where it is kept is left to the
     * implementation.
     */
    public abstract void failToSendMessage(DeviceMessage deviceMessage);

    /**
     * Declared with no arguments and no result, so the pending messages they save or reload live
     * in the implementation's own state.
     */
    public abstract void persistMessages();

    public abstract void loadMessages();

}
