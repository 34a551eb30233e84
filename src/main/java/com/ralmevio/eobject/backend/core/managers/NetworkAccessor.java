package com.ralmevio.eobject.backend.core.managers;

/**
 * Connexion au reseau que le NetworkManager retente apres des echecs
 * 
 */
public interface NetworkAccessor {

    /**
     * @return true if the network is reached again
     */
    boolean tryNetworkAccess();

}
