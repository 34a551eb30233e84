package com.ralmevio.velnotia.device.api.model.pipetman;

import lombok.Data;

/**
 * Maintenance counters and date of the last service.
 */
@Data
public class MaintenanceConfig {

    private MaintenanceDate lastMaintenanceDate;
    private int totalNbOfCycles;
    private int nbCycleBeforeNextService;
    private int nbWeekBeforeNextService;
    private int readjustmentIndicator;
}
