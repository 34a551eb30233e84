package com.ralmevio.velnotia.api.pipette;

/**
 * Data keys of an Alby, each one an ALBY dynamic attribute of a provisioned device.
 */
public enum AlbyData {

}
