/*
 * Decodes usage counters for four fill-volume ranges, 0-25, 25-50, 50-75 and 75-100 percent, from
 * four consecutive two-byte fields, 8 bytes in all.
 */
package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.api.model.mfbutton.PipetteVolumeUsingCounter;
import com.ralmevio.velnotia.device.internal.tools.helper.IntegerHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class PipetteVolumeUsingCounterBuilder {

  public static PipetteVolumeUsingCounter fromBytes(final byte[] pData) {
    PipetteVolumeUsingCounter pipetteVolumeUsingCounter = new PipetteVolumeUsingCounter();
    ByteArrayInputStream bais = new ByteArrayInputStream(pData);
    // The buffer is reused across reads. If the input is shorter than 8 bytes, a partial or
    // end-of-stream read leaves earlier bytes in place, so with 6 bytes the last counter repeats
    // the third.
    byte[] tmp = new byte[2];
    // The bytes are passed to IntegerHelper in stream order, unlike the RSSI field, which is
    // swapped. The IOException catch exists only because read(byte[]) declares it.
    try {
      bais.read(tmp);
      pipetteVolumeUsingCounter.setFrom0To25PercentOfVolume(IntegerHelper.fromBytes(tmp));
      bais.read(tmp);
      pipetteVolumeUsingCounter.setFrom25To50PercentOfVolume(IntegerHelper.fromBytes(tmp));
      bais.read(tmp);
      pipetteVolumeUsingCounter.setFrom50To75PercentOfVolume(IntegerHelper.fromBytes(tmp));
      bais.read(tmp);
      pipetteVolumeUsingCounter.setFrom75To100PercentOfVolume(IntegerHelper.fromBytes(tmp));
    } catch (IOException ignored) {
    }
    return pipetteVolumeUsingCounter;
  }

}
