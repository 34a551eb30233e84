package com.ralmevio.velnotia.device.api.model.pipetman;

import lombok.Data;

/**
 * Identifier of a Pipetman: its model and its firmware version.
 */
@Data
public class PipetmanMIdentifier {

    private PipetteModel model;
    private String firmwareVersion;
}
