/*
 * Decodes per-application cycle percentages. The first byte is the month; each following
 * three-byte group holds the free, Tn2 and BAT percentages, in that order.
 */
package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingCycleRepartitionForApps;
import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingCycleRepartitionPerApp;

import java.io.ByteArrayInputStream;

public class PipettingCycleRepartitionPerAppBuilder {

  public static PipettingCycleRepartitionPerApp fromBytes(final byte[] pData) {
    ByteArrayInputStream bais = new ByteArrayInputStream(pData);
    PipettingCycleRepartitionPerApp pipettingCycleRepartitionPerApp = new PipettingCycleRepartitionPerApp();
    // An empty array makes read() return -1, so the month becomes -1 and no groups are added.
    pipettingCycleRepartitionPerApp.setMonth(bais.read());
    // Incomplete trailing groups are ignored: 8 bytes give the month, two groups, and one leftover
    // byte that is dropped.
    while (bais.available() >= 3) {
      PipettingCycleRepartitionForApps pipettingCycleRepartitionForApps = new PipettingCycleRepartitionForApps();
      // read() returns each byte as 0..255, so a percentage is never negative.
      pipettingCycleRepartitionForApps.setPercentOfFreeApp(bais.read());
      pipettingCycleRepartitionForApps.setPercentOfTn2App(bais.read());
      pipettingCycleRepartitionForApps.setPercentOfBATApp(bais.read());
      pipettingCycleRepartitionPerApp.getPipettingCycleRepartitions().add(pipettingCycleRepartitionForApps);
    }
    return pipettingCycleRepartitionPerApp;
  }

}
