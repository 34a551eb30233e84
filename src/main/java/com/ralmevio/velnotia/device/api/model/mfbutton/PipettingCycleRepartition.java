package com.ralmevio.velnotia.device.api.model.mfbutton;

import lombok.Data;

/**
 * Share of the pipetting cycles of each mode, in percent.
 */
@Data
public class PipettingCycleRepartition {

    private int percentOfPIPETMode;
    private int percentOfREVERSEMode;
    private int percentOfMIXMode;
    private int percentOfREPEATMode;
    private int percentOfCustomMode;
}
