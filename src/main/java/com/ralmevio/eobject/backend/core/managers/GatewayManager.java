/*
 * Builds a single lazily created manager for the gateway: the subclass named through
 * setImplementationName is loaded with the context class loader, created with its no-arg
 * constructor and initialized once. init loads the gateway through the subclass's loadGateway. It
 * then creates one GatewayService per gateway service, keyed by service name, and picks the sender
 * and receiver classes from the CommunicationProtocole constant named by
 * "communication.protocole". The accessors return these objects, and loading and saving the
 * gateway are left to subclasses.
 */
package com.ralmevio.eobject.backend.core.managers;

import com.ralmevio.eobject.backend.core.messaging.MessageReceiver;
import com.ralmevio.eobject.backend.core.messaging.MessageSender;
import com.ralmevio.eobject.backend.core.services.GatewayService;
import com.ralmevio.eobject.core.model.Gateway;
import com.ralmevio.eobject.core.model.Service;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager de la passerelle (représentation de la passerelle, impl des services, impl du protocol de
 * communication)
 * 
 */
public abstract class GatewayManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayManager.class);

    /**
     * Assigned in getInstance and reset to null if init fails.
     */
    private static GatewayManager instance;
    /**
     * Fully qualified class name; it must be set before the first getInstance call.
     */
    private static String implementationName;
    protected Gateway gateway;
    /**
     * Keyed by service name, so a repeated name replaces the earlier implementation.
     */
    protected Map<String, GatewayService> servicesImpl = new HashMap<String, GatewayService>();
    protected MessageSender messageSenderImpl;
    protected MessageReceiver messageReceiverImpl;

    /**
     * The whole method is synchronized, so concurrent first calls build only one instance; later
     * calls just return it.
     */
    public static synchronized GatewayManager getInstance() {
        if (instance == null) {
            if (implementationName == null) {
                // Thrown on every call until an implementation name has been set.
                throw new RuntimeException(
                        "implementation of GatewayManager not specified in launch class");
            } else {
                try {
                    // The class needs an accessible no-arg constructor; a class that is not a
                    // GatewayManager fails with an unwrapped ClassCastException.
                    instance = (GatewayManager) Thread.currentThread().getContextClassLoader()
                            .loadClass(implementationName).newInstance();
                    // The instance is assigned before init(). If init throws, the instance is
                    // discarded so that a later call builds it again. A call to getInstance() from
                    // inside init on the same thread also gets this instance.
                    try {
                        instance.init();
                    } catch (RuntimeException e) {
                        instance = null;
                        throw e;
                    }
                } catch (InstantiationException e) {
                    // If loading or construction fails, instance is never assigned, so the next
                    // call tries again.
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

    /**
     * Has no effect on an instance that already exists.
     */
    public static void setImplementationName(String implementationName) {
        GatewayManager.implementationName = implementationName;
    }

    /**
     * loadGateway must set gateway to a non-null value, because the loop below reads its services.
     */
    public void init() {
        // chargement de la passerelle
        loadGateway();
        // chargement des services de la passerelle
        for (Service service : gateway.getServices()) {
            try {
                LOGGER.info("load of service : name={}, implName={}", service.getName(),
                        service.getImplementation());
                servicesImpl.put(service.getName(),
                        (GatewayService) Thread.currentThread().getContextClassLoader()
                                .loadClass(service.getImplementation()).newInstance());
            } catch (InstantiationException e) {
                // If any one service fails, init is aborted; through getInstance, the half-built
                // instance is then discarded.
                LOGGER.error("an InstanciationException was thrown", e);
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                LOGGER.error("an IllegalAccessException was thrown", e);
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                LOGGER.error("an ClassNotFoundException was thrown", e);
                throw new RuntimeException(e);
            }
        }
        // chargement de l'implementation de communication
        CommunicationProtocole communicationProtocole = CommunicationProtocole
                .valueOf(ConfigurationManager.getInstance().getString("communication.protocole"));
        // The configured protocol name must match a CommunicationProtocole constant exactly;
        // valueOf otherwise throws an IllegalArgumentException, which escapes uncaught.
        try {
            messageSenderImpl = (MessageSender) Thread.currentThread().getContextClassLoader()
                    .loadClass(communicationProtocole.getSenderImplName()).newInstance();
            // The sender is assigned first, so if the receiver fails the sender is already set on
            // an instance that getInstance then discards.
            messageReceiverImpl = (MessageReceiver) Thread.currentThread().getContextClassLoader()
                    .loadClass(communicationProtocole.getReceiverImplName()).newInstance();
        } catch (InstantiationException e) {
            LOGGER.error("an InstanciationException was thrown", e);
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            LOGGER.error("an IllegalAccessException was thrown", e);
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            LOGGER.error("an ClassNotFoundException was thrown", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for a service name that is not registered.
     */
    public GatewayService getServiceImpl(String serviceName) {
        return servicesImpl.get(serviceName);
    }

    public MessageSender getSenderImpl() {
        return messageSenderImpl;
    }

    public MessageReceiver getReceiverImpl() {
        return messageReceiverImpl;
    }

    public Gateway getGateway() {
        return gateway;
    }

    public abstract void loadGateway();

    /**
     * UpgradeAgentExecutor calls this after setting the gateway status to ACTIVE.
     */
    public abstract void saveGateway();

}
