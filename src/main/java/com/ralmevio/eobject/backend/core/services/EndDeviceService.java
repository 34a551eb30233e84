package com.ralmevio.eobject.backend.core.services;

/**
 * EndDeviceService
 * 
 *
 */
public interface EndDeviceService extends DeviceService {

}
