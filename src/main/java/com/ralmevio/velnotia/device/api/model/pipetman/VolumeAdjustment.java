package com.ralmevio.velnotia.device.api.model.pipetman;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Volume adjustment at the three adjustment points.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VolumeAdjustment {

    private double atMin;
    private double at50Per100;
    private double at100Per100;
}
