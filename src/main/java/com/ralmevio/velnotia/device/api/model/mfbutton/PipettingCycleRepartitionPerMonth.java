package com.ralmevio.velnotia.device.api.model.mfbutton;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Repartitions of the pipetting cycles of one month.
 */
@Data
public class PipettingCycleRepartitionPerMonth {

    private int month;
    private List<PipettingCycleRepartition> pipettingCycleRepartitions = new ArrayList<PipettingCycleRepartition>();
}
