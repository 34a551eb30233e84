/*
 * Adds BLE-only operations to the USB Pipetman API it extends: reading and writing the
 * instrument's current date, fetching one stored calibration record, and two raw command helpers.
 * All device traffic goes through the inherited readDate, writeDate, readCommand and writeCommand,
 * keyed by a PipetteData entry. Calibration data comes back as a positional value array, which
 * CalibrationParametersBuilder turns into a typed object.
 */
package com.ralmevio.velnotia.device.internal.pipette.pipetman.impl;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.mfbutton.CalibrationParameters;
import com.ralmevio.velnotia.device.api.pipette.pipetman.BLEPipetmanAPI;
import com.ralmevio.velnotia.device.internal.model.APIImplType;
import com.ralmevio.velnotia.device.internal.model.PipetteData;
import com.ralmevio.velnotia.device.internal.tools.builder.CalibrationParametersBuilder;

import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBLEPipetmanAPI extends AbstractUSBPipetmanAPI implements BLEPipetmanAPI {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBLEPipetmanAPI.class);

  private APIImplType apiImplType;

  protected AbstractBLEPipetmanAPI(APIImplType pApiImplType) {
    super(pApiImplType);
    apiImplType = pApiImplType;
  }

  @Override
  public Date getCurrentDate() throws DeviceAPIException {
    return readDate(PipetteData.CURRENT_DATE);
  }

  @Override
  public void setCurrentDate(final Date pDate) throws DeviceAPIException {
    writeDate(PipetteData.CURRENT_DATE, pDate);
  }

  /**
   * Retourne les paramètres de calibration
   *
   * @param pCalibrationIndex
   *          l'index de la calibration
   * @return une instance de {@link CalibrationParameters}
   * @throws DeviceAPIException
   *           en cas d'erreur
   */
  @Override
  public CalibrationParameters getCalibrationParameters(final int pCalibrationIndex) throws DeviceAPIException {
    // The calibration index is passed as the command argument. The response array must hold at
    // least 31 elements in the order CalibrationParametersBuilder.fromValues reads them, or
    // parsing fails.
    Object[] ps = readCommand(PipetteData.CALIBRATION_PARAMETERS, pCalibrationIndex);
    return CalibrationParametersBuilder.fromValues(ps);
  }

  @Override
  public void test(PipetteData pPipetteData) throws DeviceAPIException {
    // The raw response is printed to standard output and not returned, so callers only see it on
    // the console.
    System.out.println(Arrays.toString(readCommand(pPipetteData)));
  }

  @Override
  public void testW(PipetteData pPipetteData, String s) throws DeviceAPIException {
    // Sends s as the payload of the given command; no response is read or returned here.
    writeCommand(pPipetteData, s);
  }

}
