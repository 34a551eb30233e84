package com.ralmevio.velnotia.device.api.model.mfbutton;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Force measured at one step of a pipetting cycle.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ForceInfo {

    private int number;
    private int timeSinceStart;
    private int value;
}
