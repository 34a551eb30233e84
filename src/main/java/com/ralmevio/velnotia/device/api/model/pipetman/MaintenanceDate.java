package com.ralmevio.velnotia.device.api.model.pipetman;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Date of the last maintenance, as the pipette keeps it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MaintenanceDate {

    private int day;
    private Month month;
    private int year;
}
