/*
 * Carries BLEPipetmanAPI commands over an open BLE connection. apiImplType goes to the
 * AbstractBLEPipetmanAPI base, and the constructor wraps the connection in a GECP protocol bound
 * to the PipetmanService data service and its RX and TX characteristics. The base calls
 * sendCommand, which converts arguments to message parameters, sends them through that protocol
 * and unwraps the reply. close releases the connection.
 */
package com.ralmevio.velnotia.device.internal.comm.ble.impl;

import com.ralmevio.velnotia.device.api.exception.DeviceAPIException;
import com.ralmevio.velnotia.device.api.pipette.BLEPipetteEventListener;
import com.ralmevio.velnotia.device.internal.comm.ble.impl.link.BLEConn;
import com.ralmevio.velnotia.device.internal.gecp.GECPProtocolImpl;
import com.ralmevio.velnotia.device.internal.gecp.MessageParameter;
import com.ralmevio.velnotia.device.internal.gecp.StringParameter;
import com.ralmevio.velnotia.device.internal.model.APIImplType;
import com.ralmevio.velnotia.device.internal.model.OperationType;
import com.ralmevio.velnotia.device.internal.model.PipetmanCharacteristic;
import com.ralmevio.velnotia.device.internal.model.PipetmanService;
import com.ralmevio.velnotia.device.internal.model.PipetteData;
import com.ralmevio.velnotia.device.internal.pipette.pipetman.impl.AbstractBLEPipetmanAPI;
import com.ralmevio.velnotia.device.internal.tools.builder.GECPMessageParameterBuilder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BLEPipetmanAPIImpl extends AbstractBLEPipetmanAPI {

    private static final Logger LOGGER = LoggerFactory.getLogger(BLEPipetmanAPIImpl.class);

    private BLEPipetteEventListener blePipetteEventListener;
    private BLEConn bleConn;
    private GECPProtocolImpl gecp;

    public BLEPipetmanAPIImpl(APIImplType apiImplType, BLEConn bleConn) throws DeviceAPIException {
        super(apiImplType);
        this.bleConn = bleConn;
        // Any Throwable during protocol setup closes the connection and surfaces as a
        // DeviceAPIException holding only the cause's message.
        try {
            gecp = new GECPProtocolImpl(
                    new GECPConnectionImpl(
                            bleConn,
                            PipetmanService.DATA_SERVICE.getUuid(),
                            PipetmanCharacteristic.RX.getUuid(),
                            PipetmanCharacteristic.TX.getUuid()));
        } catch (Throwable pe) {
            // The connection is owned here, and the caller gets no object to close it with.
            bleConn.close();
            throw new DeviceAPIException(String.format("initializing BLEAPIPipetman failed : %s", pe.getMessage()));
        }
    }

    @Override
    public void close() {
        LOGGER.info("closing...");

        bleConn.close();
    }

    @Override
    public void setBLEPipetteEventListener(BLEPipetteEventListener bleInterEventListener) {
        this.blePipetteEventListener = bleInterEventListener;
    }

    /**
     * The command name is the operation value followed directly by the data id, so values "S" and
     * "3" would give "S3". Arguments map one-to-one, in order, to parameters. The reply's
     * parameters return as raw data in their order, and an empty reply gives an empty array.
     */
    @Override
    protected Object[] sendCommand(OperationType operationType, PipetteData pipetteData, Object... objects) throws DeviceAPIException {
        MessageParameter[] commandParameters = new MessageParameter[objects.length];
        for (int i = 0; i < objects.length; i++) {
            commandParameters[i] = GECPMessageParameterBuilder.fromObject(objects[i]);
        }

        List<MessageParameter> receivedMessageParameter = gecp.sendCmd(
                new StringParameter(String.format("%s%s", operationType.getValue(), pipetteData.getId())),
                commandParameters);
        Object[] returnValues = new Object[receivedMessageParameter.size()];
        for (int i = 0; i < receivedMessageParameter.size(); i++) {
            returnValues[i] = receivedMessageParameter.get(i).getData();
        }

        return returnValues;
    }
}
