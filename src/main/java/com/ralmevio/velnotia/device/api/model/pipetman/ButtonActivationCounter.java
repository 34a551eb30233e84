package com.ralmevio.velnotia.device.api.model.pipetman;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Activation counters of the main and menu buttons.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ButtonActivationCounter {

    private int onMain;
    private int onMenu;
}
