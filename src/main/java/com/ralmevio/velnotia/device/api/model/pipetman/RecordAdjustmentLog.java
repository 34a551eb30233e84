package com.ralmevio.velnotia.device.api.model.pipetman;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One adjustment log record: three calibration points with their errors, and the wait.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RecordAdjustmentLog {

    private int calPoint1;
    private double error1;
    private int calPoint2;
    private double error2;
    private int calPoint3;
    private double error3;
    private int wait;
}
