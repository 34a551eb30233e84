package com.ralmevio.velnotia.device.api.model.ble;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Status, "rssi" and instrument name read from the manufacturer data a pipette advertises.
 */
@Data
@AllArgsConstructor
public class AdvertisingInfo {

    private StatusErrorSystem statusErrorSystem;
    private int rssi;
    private String instrumentName;
}
