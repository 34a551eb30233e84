package com.ralmevio.eobject.backend.core.services;

/**
 * GatewayService
 * 
 *
 */
public interface GatewayService extends DeviceService{

}
