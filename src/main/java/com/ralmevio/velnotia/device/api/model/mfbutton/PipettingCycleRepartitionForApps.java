package com.ralmevio.velnotia.device.api.model.mfbutton;

import lombok.Data;

/**
 * Share of the pipetting cycles of each application, in percent.
 */
@Data
public class PipettingCycleRepartitionForApps {

    private int percentOfFreeApp;
    private int percentOfTn2App;
    private int percentOfBATApp;
}
