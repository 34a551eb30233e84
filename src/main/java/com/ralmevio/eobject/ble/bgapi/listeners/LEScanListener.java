/*
 * Receives scan reports: the seen device, its RSSI, packet size and type, and advertising data
 * keyed by AD type.
 */
package com.ralmevio.eobject.ble.bgapi.listeners;

import com.ralmevio.eobject.ble.enums.AdvertisingDataType;
import com.ralmevio.eobject.ble.enums.PacketType;
import com.ralmevio.eobject.ble.remote.LEDevice;

import java.util.Map;

public interface LEScanListener {

    void onScan(LEDevice device, int rssi, int packetSize, PacketType packetType, Map<AdvertisingDataType, byte[]> data);

}
