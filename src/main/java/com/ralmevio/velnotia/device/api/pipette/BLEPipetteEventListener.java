package com.ralmevio.velnotia.device.api.pipette;

/**
 * Listener that a BLE pipette API keeps for the events its pipette sends.
 */
public interface BLEPipetteEventListener {
}
