/*
 * PIPET mode settings of the multifunction button: a volume, the two stroke speeds, and a text for
 * each stroke.
 */
package com.ralmevio.velnotia.device.api.model.mfbutton;

import com.ralmevio.velnotia.device.api.model.pipetman.AspirateSpeed;
import com.ralmevio.velnotia.device.api.model.pipetman.DispenseSpeed;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * PIPET mode settings of the multifunction button.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PIPETMode {

    /**
     * The no-argument constructor leaves the volume at 0 and the speeds and texts null. Callers
     * must set them before use.
     */
    private double volume;
    private AspirateSpeed aspirateSpeed;
    private DispenseSpeed dispenseSpeed;
    private String aspirateText;
    private String dispenseText;
}
