/*
 * Parses a bootloader response line of the form "status,command[,field...]" into a BSLResp.
 * Validation runs in order: field count, status, command, then the error code for ERR responses.
 * Each failure becomes a DeviceAPIException that quotes the input.
 */
package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.internal.model.PipetmanCommand;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.BSLErrorCode;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.BSLResp;
import com.ralmevio.velnotia.device.internal.model.dfu.usb.BSLRespStatus;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BSLRespBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(BSLRespBuilder.class);

  /**
   * Construit une instance de {@link BSLResp} à partir de la chaine passée en paramètre
   * @param pHexaString une chaine dont les champs sont séparés par des virgules
   * @return une instance de {@link BSLResp}
   * @throws DeviceAPIException en cas d'erreur
   */
  public static BSLResp fromString(final String pHexaString) throws DeviceAPIException {
    LOGGER.info("building BSLResp from {}", pHexaString);
    // split drops trailing empty strings, so "OK,X," yields only two fields and no values.
    String[] ps = pHexaString.split(",");
    if(ps.length < 2) {
        throw new DeviceAPIException(String.format("impossible to build a valid response from (%s)", pHexaString));
    }
    BSLRespStatus bslRespStatus = BSLRespStatus.forValue(ps[0]);
    if (bslRespStatus == null) {
        throw new DeviceAPIException(String.format("status of the response (%s) is invalid", pHexaString));
    }
    PipetmanCommand pipetmanCommand = PipetmanCommand.forValue(ps[1]);
    if (pipetmanCommand == null) {
        throw new DeviceAPIException(String.format("command of the response (%s) is invalid", pHexaString));
    }
    BSLErrorCode bslErrorCode = null;
    // An ERR response needs a third field, read as a decimal integer. A non-numeric code raises
    // NumberFormatException, which is not wrapped in DeviceAPIException.
    if (BSLRespStatus.ERR == bslRespStatus) {
        if (ps.length < 3) {
            throw new DeviceAPIException(String.format("missing the error code in the response (%s)", pHexaString));
        } else {
            bslErrorCode = BSLErrorCode.forValue(Integer.parseInt(ps[2]));
        }
    }
    String[] values = null;
    // Only OK responses carry values: "OK,CMD,a,b" gives values [a, b]. ERR and other statuses, or
    // OK with just two fields, leave values null.
    if (BSLRespStatus.OK == bslRespStatus && ps.length >= 3) {
        values = Arrays.copyOfRange(ps, 2, ps.length);
    }
    return new BSLResp(bslRespStatus, pipetmanCommand, bslErrorCode, values);
  }

}
