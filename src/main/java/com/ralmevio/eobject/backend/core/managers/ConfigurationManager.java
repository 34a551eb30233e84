/*
 * Supplies one shared configuration manager, built on first use, whose concrete class is named at
 * launch through setImplementationName. getInstance loads that class with the thread's context
 * class loader, creates it through its no-argument constructor and calls init before handing it
 * out. setImplementationName must therefore be called before the first getInstance. Any reflection
 * failure is logged and rethrown unchecked.
 */
package com.ralmevio.eobject.backend.core.managers;

import com.ralmevio.eobject.backend.core.exception.ConfigurationException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager de la configuration de l'agent
 * 
 */
public abstract class ConfigurationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManager.class);

    /**
     * Shared by every caller and guarded by the class lock that getInstance holds.
     */
    private static ConfigurationManager instance;
    /**
     * Only read while no instance exists, so changing it after a successful getInstance has no
     * effect.
     */
    private static String implementationName;

    /**
     * Built on the first call from implementationName, then init() loads the configuration. If init
     * throws, the instance is discarded so that a later call builds it again.
     */
    public static synchronized ConfigurationManager getInstance() {
        if (instance == null) {
            // Without a class name nothing can be built, so every call fails until
            // setImplementationName is called.
            if (implementationName == null) {
                throw new RuntimeException(
                        "implementation of ConfigurationManager not specified in launch class");
            } else {
                try {
                    // Needs an accessible no-argument constructor. A loaded class that is not a
                    // ConfigurationManager fails the cast with an uncaught ClassCastException
                    // before instance is assigned.
                    instance = (ConfigurationManager) Thread.currentThread().getContextClassLoader()
                            .loadClass(implementationName).newInstance();
                    try {
                        instance.init();
                    } catch (RuntimeException e) {
                        instance = null;
                        throw e;
                    }
                } catch (InstantiationException e) {
                    // Each checked reflection failure happens before instance is assigned, so
                    // instance stays null and a later call tries again.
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
        ConfigurationManager.implementationName = implementationName;
    }

    public abstract void init();

    public abstract String getString(String propertyKey);

    public abstract int getInt(String propertyKey);

    public abstract boolean getBoolean(String propertyKey);

    public abstract Map<String, String> getConfiguration();

    /**
     * The only member here that declares a checked exception, so callers must handle a rejected
     * configuration.
     */
    public abstract void setConfiguration(Map<String, String> configuration) throws ConfigurationException;

}
