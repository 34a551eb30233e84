/*
 * REPETITIVE mode settings of a Pipetman: the aliquot volume and count, with the two stroke
 * speeds.
 */
package com.ralmevio.velnotia.device.api.model.pipetman;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REPETITIVE mode settings.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RepetitiveMode {

    private double volumeOfAliquot;
    /**
     * Defaults to 0 with the no-argument constructor.
     */
    private int numberOfAliquot;
    private AspirateSpeed aspirateSpeed;
    private DispenseSpeed dispenseSpeed;
}
