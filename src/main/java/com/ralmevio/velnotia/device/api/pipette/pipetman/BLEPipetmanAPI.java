/*
 * Extends the USB Pipetman command set with the device clock, calibration reads, the test and
 * testW calls on a PipetteData, and the event listener. An implementation must also provide every
 * USBPipetmanAPI method and close().
 */
package com.ralmevio.velnotia.device.api.pipette.pipetman;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.mfbutton.CalibrationParameters;
import com.ralmevio.velnotia.device.api.pipette.BLEPipetteEventListener;
import com.ralmevio.velnotia.device.internal.model.PipetteData;

import java.util.Date;

/**
 * Pipetman commands over BLE: the USB command set plus the device clock and calibration records.
 */
public interface BLEPipetmanAPI extends USBPipetmanAPI {

    Date getCurrentDate() throws DeviceAPIException;

    void setCurrentDate(Date date) throws DeviceAPIException;

    CalibrationParameters getCalibrationParameters(int calibrationIndex) throws DeviceAPIException;

    void test(PipetteData pipetteData) throws DeviceAPIException;

    /**
     * Differs from test only by a further String argument.
     */
    void testW(PipetteData pipetteData, String value) throws DeviceAPIException;

    void setBLEPipetteEventListener(BLEPipetteEventListener listener);
}
