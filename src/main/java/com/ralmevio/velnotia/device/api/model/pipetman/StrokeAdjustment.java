package com.ralmevio.velnotia.device.api.model.pipetman;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stroke adjustment at the three adjustment points.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StrokeAdjustment {

    private int atMin;
    private int at50Per100;
    private int at100Per100;
}
