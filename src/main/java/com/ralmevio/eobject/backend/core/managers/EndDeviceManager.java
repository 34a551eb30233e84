/*
 * Supplies one shared end-device manager, built on first use, whose concrete class is named at
 * launch. getInstance loads the class by name through the context class loader and creates it, but
 * never calls init. Whoever obtains the instance decides when to initialise it. Reflection
 * failures are logged and rethrown unchecked.
 */
package com.ralmevio.eobject.backend.core.managers;

import com.ralmevio.eobject.device.api.DeviceMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager des end devices de la passerelle
 * 
 */
public abstract class EndDeviceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(EndDeviceManager.class);

    /**
     * Shared by every caller and guarded by the class lock that getInstance holds.
     */
    private static EndDeviceManager instance;
    /**
     * Must be set before the first getInstance. It is ignored once an instance exists.
     */
    private static String implementationName;

    /**
     * Built on the first call from implementationName. init() is left to the launcher, which
     * calls it once the receiver is started.
     */
    public static synchronized EndDeviceManager getInstance() {
        if (instance == null) {
            if (implementationName == null) {
                throw new RuntimeException(
                        "implementation of EndDeviceManager not specified in launch class");
            } else {
                try {
                    // A loaded class that is not an EndDeviceManager fails this cast with an
                    // uncaught ClassCastException, and instance stays null.
                    instance = (EndDeviceManager) Thread.currentThread().getContextClassLoader()
                            .loadClass(implementationName).newInstance();
                } catch (InstantiationException e) {
                    // The three reflection failures are handled alike: logged, then wrapped so
                    // that callers need not declare them.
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
        EndDeviceManager.implementationName = implementationName;
    }

    /**
     * Not called by getInstance, so an instance can be obtained and used before it is initialised.
     */
    public abstract void init();

    public abstract void forward(DeviceMessage deviceMessage);

}
