package com.ralmevio.eobject.ble.gatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The primary services of a remote GATT server and their characteristics, built from the
 * attributes found by a discovery. UUIDs are big-endian.
 */
public class LEServicesWrapper {

    private static final byte[] PRIMARY_SERVICE = { 0x28, 0x00 };
    private static final byte[] SECONDARY_SERVICE = { 0x28, 0x01 };
    private static final byte[] CHARACTERISTIC = { 0x28, 0x03 };

    private List<Service> services = new ArrayList<>();

    public void addService(byte[] uuid, int start, int end) {
        services.add(new Service(uuid, start, end));
    }

    /**
     * Attributes must be added in handle order: the attribute that follows a characteristic
     * declaration is the characteristic value, the next ones up to the following declaration are its
     * descriptors.
     */
    public void addAttribute(int handle, byte[] uuid) {
        Service service = findService(handle);
        if (service == null) {
            return;
        }
        if (Arrays.equals(uuid, CHARACTERISTIC)) {
            service.declared = true;
            service.current = null;
        } else if (Arrays.equals(uuid, PRIMARY_SERVICE) || Arrays.equals(uuid, SECONDARY_SERVICE)) {
            service.current = null;
        } else if (service.declared) {
            service.current = new LECharacteristic(uuid, handle);
            service.characteristics.add(service.current);
            service.declared = false;
        } else if (service.current != null) {
            service.current.addDescriptor(new LEDescriptor(uuid, handle));
        }
    }

    /**
     * @return the characteristics of the service, or null if the device has no such service
     */
    public List<LECharacteristic> getService(byte[] uuid) {
        for (Service service : services) {
            if (Arrays.equals(service.uuid, uuid)) {
                return service.characteristics;
            }
        }
        return null;
    }

    public LECharacteristic getCharacteristic(byte[] serviceUuid, byte[] characteristicUuid) {
        List<LECharacteristic> characteristics = getService(serviceUuid);
        if (characteristics != null) {
            for (LECharacteristic characteristic : characteristics) {
                if (Arrays.equals(characteristic.getUuid(), characteristicUuid)) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    public LECharacteristic getCharacteristic(int handle) {
        for (Service service : services) {
            for (LECharacteristic characteristic : service.characteristics) {
                if (characteristic.getHandle() == handle) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    private Service findService(int handle) {
        for (Service service : services) {
            if (handle >= service.start && handle <= service.end) {
                return service;
            }
        }
        return null;
    }

    private static class Service {
        private byte[] uuid;
        private int start;
        private int end;
        private List<LECharacteristic> characteristics = new ArrayList<>();
        private boolean declared;
        private LECharacteristic current;

        private Service(byte[] uuid, int start, int end) {
            this.uuid = uuid;
            this.start = start;
            this.end = end;
        }
    }

}
