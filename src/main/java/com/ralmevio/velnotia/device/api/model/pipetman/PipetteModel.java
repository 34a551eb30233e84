package com.ralmevio.velnotia.device.api.model.pipetman;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Model of a pipette: its type and its nominal volume.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PipetteModel {

    private PipetteModelType type;
    private int volume;
}
