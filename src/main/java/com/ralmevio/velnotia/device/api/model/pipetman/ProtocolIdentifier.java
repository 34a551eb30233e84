package com.ralmevio.velnotia.device.api.model.pipetman;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identifier of a protocol stored on the pipette.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProtocolIdentifier {

    private int position;
    private long timestamp;
    private String name;
}
