/*
 * Wraps a value as a GECP message parameter: a byte array becomes a DataParameter, and anything
 * else becomes a StringParameter built from its toString, so a null argument throws
 * NullPointerException.
 */
package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.internal.gecp.DataParameter;
import com.ralmevio.velnotia.device.internal.gecp.MessageParameter;
import com.ralmevio.velnotia.device.internal.gecp.StringParameter;

public class GECPMessageParameterBuilder {

  public static MessageParameter fromObject(Object pObject) {
    if(pObject instanceof byte[] ) {
        return new DataParameter((byte[])pObject);
    } else {
        return new StringParameter(pObject.toString());
    }
  }

}
