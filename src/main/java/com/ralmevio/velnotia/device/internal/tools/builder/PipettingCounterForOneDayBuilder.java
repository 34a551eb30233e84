/*
 * Decodes ten three-byte pipetting counters for one day, 30 bytes in all, in time-slot order. The
 * first slot (0-4h) and the last slot (20-24h) cover four hours; the slots in between cover two
 * hours each.
 */
package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingCounterForOneDay;
import com.ralmevio.velnotia.device.internal.tools.helper.IntegerHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class PipettingCounterForOneDayBuilder {
  
  public static PipettingCounterForOneDay fromBytes(final byte[] pData) {
    PipettingCounterForOneDay pipettingCounterForOneDay = new PipettingCounterForOneDay();
    ByteArrayInputStream bais = new ByteArrayInputStream(pData);
    // This one buffer is refilled on each read. A short input leaves stale bytes from the previous
    // slot, so trailing slots repeat earlier values instead of becoming zero.
    byte[] tmp = new byte[3];
    try {
      bais.read(tmp);
      // Each counter is converted by IntegerHelper from three bytes in stream order, with no byte
      // swap.
      pipettingCounterForOneDay.setFrom0HTo4H(IntegerHelper.fromBytes(tmp));
      bais.read(tmp);
      pipettingCounterForOneDay.setFrom4HTo6H(IntegerHelper.fromBytes(tmp));
      bais.read(tmp);
      pipettingCounterForOneDay.setFrom6HTo8H(IntegerHelper.fromBytes(tmp));
      bais.read(tmp);
      pipettingCounterForOneDay.setFrom8HTo10H(IntegerHelper.fromBytes(tmp));
      bais.read(tmp);
      pipettingCounterForOneDay.setFrom10HTo12H(IntegerHelper.fromBytes(tmp));
      bais.read(tmp);
      pipettingCounterForOneDay.setFrom12HTo14H(IntegerHelper.fromBytes(tmp));
      bais.read(tmp);
      pipettingCounterForOneDay.setFrom14HTo16H(IntegerHelper.fromBytes(tmp));
      bais.read(tmp);
      pipettingCounterForOneDay.setFrom16HTo18H(IntegerHelper.fromBytes(tmp));
      bais.read(tmp);
      pipettingCounterForOneDay.setFrom18HTo20H(IntegerHelper.fromBytes(tmp));
      bais.read(tmp);
      pipettingCounterForOneDay.setFrom20HTo24H(IntegerHelper.fromBytes(tmp));
    } catch (IOException ignored) {
    }
    return pipettingCounterForOneDay;
  }

}
