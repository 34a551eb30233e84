/*
 * Decodes BLE advertising manufacturer data into an AdvertisingInfo. The layout is one
 * status/error/system byte, then a two-byte RSSI field, then the instrument name filling the
 * remaining bytes. Input shorter than 5 bytes yields null, not an exception, so callers must check
 * for null.
 */
package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.api.model.ble.AdvertisingInfo;
import com.ralmevio.velnotia.device.api.model.ble.StatusErrorSystem;
import com.ralmevio.velnotia.device.internal.tools.helper.ByteHelper;
import com.ralmevio.velnotia.device.internal.tools.helper.IntegerHelper;
import com.ralmevio.velnotia.device.internal.tools.helper.StatusErrorSystemHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AdvertisingInfoBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(AdvertisingInfoBuilder.class);

  public static AdvertisingInfo fromBytes(final byte[] pData) throws IOException {
    LOGGER.info("building advertising information from {}", ByteHelper.toHexString(pData));
    if (pData.length < 5) {
        LOGGER.warn("length lower than 5 : no manufacturer data available");
        return null;
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(pData);
    byte[] tmp = new byte[1];
    bais.read(tmp);
    StatusErrorSystem statusErrorSystem = StatusErrorSystemHelper.fromByte(tmp[0]);
    tmp = new byte[2];
    bais.read(tmp);
    // The two RSSI bytes are swapped before IntegerHelper converts them, so the wire order is the
    // reverse of what IntegerHelper expects.
    int rssi = IntegerHelper.fromBytes(ByteHelper.reverse(tmp));
    // After three bytes are consumed, available() is the name length; an 8-byte input gives a
    // 5-byte name.
    tmp = new byte[bais.available()];
    bais.read(tmp);
    // id instrument as string
    String instrumentName = new String(tmp);
    // trim drops leading and trailing characters up to U+0020, which includes NUL padding as well
    // as spaces.
    instrumentName = instrumentName.trim();
    return new AdvertisingInfo(statusErrorSystem, rssi, instrumentName);
  }

}
