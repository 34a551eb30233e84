/*
 * MIX mode settings of a Pipetman: three volumes, a mix volume, and aspirate and dispense speeds.
 */
package com.ralmevio.velnotia.device.api.model.pipetman;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MIX mode settings.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MixMode {

    /**
     * Unlike the button's MIXMode, no cycle count or text is stored here.
     */
    private double volume1;
    private double volume2;
    private double volume3;
    private double volumeMix;
    private AspirateSpeed aspirateSpeed;
    private DispenseSpeed dispenseSpeed;
}
