/*
 * Decodes pipetting-mode percentages per month. The first byte is the month; each five-byte group
 * that follows gives the PIPET, REVERSE, MIX, REPEAT and custom percentages, in that order.
 */
package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingCycleRepartition;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingCycleRepartitionPerMonth;

import java.io.ByteArrayInputStream;

public class PipettingCycleRepartitionPerMonthBuilder {

  public static PipettingCycleRepartitionPerMonth fromBytes(final byte[] pData) {
    ByteArrayInputStream bais = new ByteArrayInputStream(pData);
    PipettingCycleRepartitionPerMonth pipettingCycleRepartitionPerMonth = new PipettingCycleRepartitionPerMonth();
    // read() yields 0..255, or -1 when the array is empty.
    pipettingCycleRepartitionPerMonth.setMonth(bais.read());
    // each repartition is made of 5 bytes
    while (bais.available() >= 5) {
      PipettingCycleRepartition pipettingCycleRepartition = new PipettingCycleRepartition();
      pipettingCycleRepartition.setPercentOfPIPETMode(bais.read());
      pipettingCycleRepartition.setPercentOfREVERSEMode(bais.read());
      pipettingCycleRepartition.setPercentOfMIXMode(bais.read());
      pipettingCycleRepartition.setPercentOfREPEATMode(bais.read());
      pipettingCycleRepartition.setPercentOfCustomMode(bais.read());
      // Groups are appended in stream order to the list owned by the result object.
      pipettingCycleRepartitionPerMonth.getPipettingCycleRepartitions().add(pipettingCycleRepartition);
    }
    return pipettingCycleRepartitionPerMonth;
  }

}
