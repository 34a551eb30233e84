/*
 * Turns raw BLE scan callbacks into typed device objects for a BLEDeviceListener. scan stores the
 * listener and hands this object to BLEScanner as its callback, so onBLEDevScanned runs for
 * advertisements the scanner reports. Each callback merges the device's manufacturer data and
 * service UUIDs into a per-address record. It then tests the merged record against three service
 * checks and reports the device at most once per matching category. The per-address maps are never
 * cleared, so they are shared by every scan on the same instance.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl;

import com.ralmevio.velnotia.device.api.comm.ble.BLEChannel;
import com.ralmevio.velnotia.device.api.comm.ble.BLEDeviceListener;
import com.ralmevio.velnotia.device.api.comm.ble.BLEMFButton;
import com.ralmevio.velnotia.device.api.comm.ble.BLEPipetman;
import com.ralmevio.velnotia.device.api.comm.ble.DFUBLEPipetman;
import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.ble.AdvertisingInfo;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEDev;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEDevListener;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEScanner;
import com.ralmevio.velnotia.device.internal.model.APIImplType;
import com.ralmevio.velnotia.device.internal.model.MFButtonService;
import com.ralmevio.velnotia.device.internal.model.PipetmanService;
import com.ralmevio.velnotia.device.internal.model.dfu.ble.DFUService;
import com.ralmevio.velnotia.device.internal.tools.builder.AdvertisingInfoBuilder;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BLEChannelImpl implements BLEChannel, BLEDevListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(BLEChannelImpl.class);
    private static final String MANUFACTURER_SPECIFIC_DATA_KEY = "manufacturerSpecificData";
    private static final String SERVICE_UUIDS_KEY = "serviceUUIDs";

    private BLEDeviceListener listener;
    /**
     * Merged advertisement data per hex address, under the two key constants: the latest non-null
     * manufacturer bytes and the union of all service UUID sets seen.
     */
    private Map<String, Map<String, Object>> scannedDevices = new HashMap<>();
    /**
     * Address-keyed records of devices already reported in each category; an entry outlives the
     * scan, so a later scan on this channel does not report that device again.
     */
    private Map<String, BLEPipetman> scannedBLEPipetmans = new HashMap<>();
    private Map<String, BLEMFButton> scannedBLEMFButtons = new HashMap<>();
    private Map<String, DFUBLEPipetman> scannedDFUBLEPipetmans = new HashMap<>();
    private APIImplType apiImplType;
    private BLEScanner bleScanner;

    public BLEChannelImpl(APIImplType apiImplType, BLEScanner bleScanner) {
        this.apiImplType = apiImplType;
        this.bleScanner = bleScanner;
    }

    /**
     * Rejects zero or negative delays before the scanner is touched. The listener is stored before
     * scanning starts because the scanner calls back into onBLEDevScanned, which reports through
     * that field.
     */
    @Override
    public void scan(int i, BLEDeviceListener listener) throws DeviceAPIException {
        if (i <= 0) {
            throw new DeviceAPIException("delay must be positive");
        }

        LOGGER.info("scanning pipettes, delay={}ms...", i);

        try {
            this.listener = listener;

            bleScanner.scan(i, this);
        }
        catch(Throwable e) {
            throw e;
        }
    }

    @Override
    public void close() {
        LOGGER.info("closing...");

        bleScanner.close();
    }

    /**
     * Only callbacks flagged as a new device are processed; others are ignored. Classification
     * runs on the merged record, so a device whose data service UUID and manufacturer data arrive
     * in separate callbacks is recognised once both have been seen. One device can be reported in
     * more than one category if it advertises several of the checked services.
     */
    @Override
    public void onBLEDevScanned(BLEDev bleDev, boolean newDev, Set<byte[]> serviceUuids, byte[] manufacturerData) {
        if (newDev) {
            // The hex form of the address keys every map, so all callbacks for one device share a
            // record.
            String deviceAddress = ByteHelper.toHexString(bleDev.getBLEAddress());
            if (scannedDevices.get(deviceAddress) == null) {
                scannedDevices.put(deviceAddress, new HashMap<String, Object>());
            }

            // A null value leaves earlier manufacturer data in place, so the record keeps the
            // latest non-null bytes.
            if (manufacturerData != null) {
                scannedDevices.get(deviceAddress).put(MANUFACTURER_SPECIFIC_DATA_KEY, manufacturerData);
            }

            // The UUID set is created once per address and then only grows across callbacks.
            if (scannedDevices.get(deviceAddress).get(SERVICE_UUIDS_KEY) == null) {
                scannedDevices.get(deviceAddress).put(SERVICE_UUIDS_KEY, new HashSet<byte[]>());
            }
            ((Set) scannedDevices.get(deviceAddress).get(SERVICE_UUIDS_KEY)).addAll(serviceUuids);

            byte[] iteratedManufacturerData = (byte[]) scannedDevices.get(deviceAddress).get(MANUFACTURER_SPECIFIC_DATA_KEY);
            Set iteratedServiceUuids = (Set) scannedDevices.get(deviceAddress).get(SERVICE_UUIDS_KEY);

            // Needs both the data service UUID and manufacturer data in the merged record, and
            // fires once per address.
            if ((isUsablePipetman(iteratedServiceUuids, iteratedManufacturerData))
                    && (!scannedBLEPipetmans.keySet().contains(deviceAddress))) {
                AdvertisingInfo advertisingInfo = null;
                // If the bytes cannot be parsed, the error is logged and the device is still
                // created and reported with a null AdvertisingInfo.
                try {
                    advertisingInfo = AdvertisingInfoBuilder.fromBytes(iteratedManufacturerData);
                } catch (IOException e) {
                    LOGGER.error("an exception occurred building advertisingInfo", e);
                }
                BLEPipetmanImpl detectedPipetman = new BLEPipetmanImpl(apiImplType, bleDev, advertisingInfo);
                scannedBLEPipetmans.put(deviceAddress, detectedPipetman);
                listener.onScanningPipetman(detectedPipetman);
            }

            // Needs only the DFU service UUID; no manufacturer data is required and no advertising
            // info is built.
            if ((isDFUPipetman(iteratedServiceUuids))
                    && (!scannedDFUBLEPipetmans.keySet().contains(deviceAddress))) {
                DFUBLEPipetmanImpl detectedPipetman = new DFUBLEPipetmanImpl(bleDev);
                scannedDFUBLEPipetmans.put(deviceAddress, detectedPipetman);
                listener.onScanningDFU(detectedPipetman);
            }

            if ((isUsableMFButton(iteratedServiceUuids, iteratedManufacturerData))
                    && (!scannedBLEMFButtons.keySet().contains(deviceAddress))) {
                AdvertisingInfo advertisingInfo = null;
                try {
                    advertisingInfo = AdvertisingInfoBuilder.fromBytes(iteratedManufacturerData);
                } catch (IOException e) {
                    LOGGER.error("an exception occurred building advertisingInfo", e);
                }
                BLEMFButtonImpl detectedPipetman = new BLEMFButtonImpl(apiImplType, bleDev, advertisingInfo);
                scannedBLEMFButtons.put(deviceAddress, detectedPipetman);
                listener.onScanningMFButton(detectedPipetman);
            }
        }
    }

    /**
     * Compares UUIDs by content with Arrays.equals. True only when the pipetting data service is
     * present and manufacturer data is non-null; an empty UUID set gives false.
     */
    private boolean isUsablePipetman(Set<byte[]> serviceUuids, byte[] manufacturerSpecificData) {
        boolean hasDataService = false;

        for (byte[] serviceUuid : serviceUuids) {
            if (Arrays.equals(PipetmanService.DATA_SERVICE.getUuid(), serviceUuid)) {
                hasDataService = true;
            }
        }

        if (!hasDataService) {
            return false;
        }

        return manufacturerSpecificData != null;
    }

    /**
     * True if any UUID equals the DFU service UUID by content; an empty set gives false.
     */
    private boolean isDFUPipetman(Set<byte[]> serviceUuids) {
        boolean hasDfuService = false;

        for (byte[] serviceUuid : serviceUuids) {
            if (Arrays.equals(DFUService.DFU_SERVICE.getUuid(), serviceUuid)) {
                hasDfuService = true;
            }
        }

        return hasDfuService;
    }

    /**
     * Same test as isUsablePipetman, checked against the MFButtonService data service UUID
     * instead.
     */
    private boolean isUsableMFButton(Set<byte[]> serviceUuids, byte[] manufacturerSpecificData) {
        boolean hasDataService = false;

        for (byte[] serviceUuid : serviceUuids) {
            if (Arrays.equals(MFButtonService.DATA_SERVICE.getUuid(), serviceUuid)) {
                hasDataService = true;
            }
        }

        if (!hasDataService) {
            return false;
        }

        return manufacturerSpecificData != null;
    }
}
