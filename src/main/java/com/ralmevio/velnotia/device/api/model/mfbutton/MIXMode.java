/*
 * MIX mode settings of the multifunction button: a volume, a count, aspirate and dispense speeds,
 * and an aspirate text.
 */
package com.ralmevio.velnotia.device.api.model.mfbutton;

import com.ralmevio.velnotia.device.api.model.pipetman.AspirateSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.DispenseSpeed;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MIX mode settings of the multifunction button.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MIXMode {

    private double volume;
    private int number;
    private AspirateSpeed aspirateSpeed;
    private DispenseSpeed dispenseSpeed;
    /**
     * Unlike PIPETMode and REVERSEMode, only an aspirate text is kept here, with no dispense text.
     */
    private String aspirateText;
}
