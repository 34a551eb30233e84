/*
 * Converts a MaintenanceDate to and from the text "day month year", separated by single spaces,
 * using one shared MessageFormat for both directions. Parsing failures are reported as
 * DeviceAPIException.
 */
package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.model.pipetman.MaintenanceDate;
import com.ralmevio.velnotia.device.api.model.pipetman.Month;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MaintenanceDateBuilder {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(MaintenanceDateBuilder.class);
  
  private static final MessageFormat FORMAT = new MessageFormat("{0} {1} {2}");

  public static MaintenanceDate fromString(final String pString) throws DeviceAPIException {
      LOGGER.info("building maintenance date from {}", pString);
    try {
      // The middle token must equal a Month constant name, because valueOf is used.
      Object[] res = FORMAT.parse(pString);
      MaintenanceDate maintenanceDate = new MaintenanceDate();
      maintenanceDate.setDay(Integer.parseInt(res[0].toString()));
      // Round-tripping depends on Month's toString, used by toString below, matching the name that
      // valueOf expects.
      maintenanceDate.setMonth(Month.valueOf(res[1].toString()));
      maintenanceDate.setYear(Integer.parseInt(res[2].toString()));
      return maintenanceDate;
    } catch (Throwable ignored) {
      // Any failure, including a parse error, a bad number, an unknown month or null input, ends
      // up here with the cause discarded.
      throw new DeviceAPIException(String.format("(%s) is an invalid maintenance date", pString));
    }
  }
  
  public static String toString(final MaintenanceDate pMaintenanceDate) {
    // The year is passed as a String so that MessageFormat does not format it as a number with a
    // grouping separator, which would produce text like "2,030" that fromString could not parse
    // back.
    return FORMAT.format(new Object[]{pMaintenanceDate.getDay(), pMaintenanceDate.getMonth(), String.valueOf(pMaintenanceDate.getYear())});
  }

}
