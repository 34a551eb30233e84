/*
 * PIPET mode settings of a Pipetman: one volume with aspirate and dispense speeds.
 */
package com.ralmevio.velnotia.device.api.model.pipetman;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * PIPET mode settings.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PipetMode {

    private double volume;
    private AspirateSpeed aspirateSpeed;
    private DispenseSpeed dispenseSpeed;
}
