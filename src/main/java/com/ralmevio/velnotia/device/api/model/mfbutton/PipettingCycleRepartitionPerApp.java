package com.ralmevio.velnotia.device.api.model.mfbutton;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Repartitions per application of the pipetting cycles of one month.
 */
@Data
public class PipettingCycleRepartitionPerApp {

    private int month;
    private List<PipettingCycleRepartitionForApps> pipettingCycleRepartitions = new ArrayList<PipettingCycleRepartitionForApps>();
}
