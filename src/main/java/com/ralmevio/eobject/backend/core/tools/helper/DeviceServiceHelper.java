package com.ralmevio.eobject.backend.core.tools.helper;

import com.ralmevio.eobject.backend.core.managers.EndDeviceManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.impl.DefaultEndDeviceManagerImpl;
import com.ralmevio.eobject.backend.core.managers.impl.EndDeviceTreatment;
import com.ralmevio.eobject.backend.core.services.DeviceService;
import com.ralmevio.eobject.core.model.Gateway;
import com.ralmevio.eobject.core.model.Service;

import java.util.HashMap;
import java.util.Map;

public class DeviceServiceHelper {

    // method to get the services impl for an enddevice service
    public static DeviceService getDeviceService(final String deviceId, final String serviceId) {

        // declaration
        Map<String, Map<String, DeviceService>> services = new HashMap<String, Map<String, DeviceService>>();

        // now, get the main gateway
        Gateway gateway = GatewayManager.getInstance().getGateway();

        // register the gateway
        services.put(gateway.getId(), new HashMap<String, DeviceService>());

        // initialise list of services
        for (Service service : gateway.getServices()) {

            // init the service
            services.get(gateway.getId()).put(service.getName(),
                    GatewayManager.getInstance().getServiceImpl(service.getName()));

        }

        // look all endDevices
        for (Map.Entry<String, EndDeviceTreatment> entry : ((DefaultEndDeviceManagerImpl) EndDeviceManager.getInstance()).getEndDeviceTreatments().entrySet()) {

            // init the endDevice
            services.put(entry.getKey(), new HashMap<String, DeviceService>());

            // retrieve the services
            for (Map.Entry<String, ? extends DeviceService> serviceEntry : entry.getValue().getServicesImpl().entrySet()) {

                // init
                services.get(entry.getKey()).put(serviceEntry.getKey(), serviceEntry.getValue());

            }

        }

        // now that devices and services are initialized, can call a service directly
        if (services.get(deviceId) == null) {

            // return null if not exist
            return null;

        } else {

            // return the service (null if not exist)
            return services.get(deviceId).get(serviceId);

        }
    }

}
