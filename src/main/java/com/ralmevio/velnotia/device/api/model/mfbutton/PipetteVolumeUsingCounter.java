package com.ralmevio.velnotia.device.api.model.mfbutton;

import lombok.Data;

/**
 * Pipetting counters per quarter of the nominal volume.
 */
@Data
public class PipetteVolumeUsingCounter {

    private int from0To25PercentOfVolume;
    private int from25To50PercentOfVolume;
    private int from50To75PercentOfVolume;
    private int from75To100PercentOfVolume;
}
