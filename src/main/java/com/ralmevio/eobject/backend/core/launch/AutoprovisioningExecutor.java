package com.ralmevio.eobject.backend.core.launch;

import com.ralmevio.eobject.backend.core.eobjectservice.EObjectServiceCaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe pour exécuter les actions de provisionning initiales
 * 
 */
public abstract class AutoprovisioningExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutoprovisioningExecutor.class);

    /**
     * provisionne la passerelle auprès du serveur e-object lors du premier lancement
     */
    public static synchronized void execute() {
        try {
            if (LaunchAgent.isFirstRun()) {
                LOGGER.info("first run : autoprovisioning of the gateway");
                EObjectServiceCaller.autoprovision();
            }
        } catch (Throwable e) {
            LOGGER.warn("autoprovisioning failed", e);
        }
    }

}
