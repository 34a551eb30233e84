/*
 * Stand-in for a pipette whose Nordic chip runs its legacy DFU bootloader, on Robolectric's Bluetooth shadows through
 * BlePeripheral. It advertises under the plug-in's DFU_DEVICE_NAME and offers the
 * legacy DFU service: control point 00001531 (write, notify) and packet 00001532 (write). It answers the legacy
 * DFU sequence: start (01 04) + image sizes, init (02 00) + init packet + (02 01), packet receipt request (08),
 * receive image (03) + image, validate (04, CRC-16-CCITT of the image against the init packet), activate and
 * reset (05, the new image runs and the link drops), with responses 10 <op> <status> and receipts 11 <count>.
 */
package standin;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BleDfuTarget extends BlePeripheral {

    static final UUID DFU = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    static final UUID CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    static final UUID PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    static final int FLASH_SIZE = 0x40000;
    static final int SUCCESS = 1;
    static final int INVALID_STATE = 2;
    static final int DATA_SIZE_EXCEEDS_LIMIT = 4;
    static final int CRC_ERROR = 5;

    /** The image that runs after the last activation, null before. */
    public volatile byte[] firmware;

    private final BluetoothGattCharacteristic control;
    /** What the next packet write is: 1 sizes, 2 init packet, 3 image, 0 nothing. */
    private int expecting;
    private int applicationSize;
    private final ByteArrayOutputStream init = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int receiptInterval;
    private int packets;
    private boolean validated;

    /** The name that the plug-in's scan and connect take for a DFU device (its DFU_DEVICE_NAME). */
    static final String NAME = "DfuGilsn";

    public BleDfuTarget(String address) {
        super(address, NAME);
        control = characteristic(CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service(DFU, control, characteristic(PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
    }

    @Override
    protected byte[] advertisement() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(3 + 2 + name.length).put(new byte[] {2, 0x01, 0x06, (byte) (name.length + 1), 0x09})
                .put(name).array();
    }

    @Override
    protected void onLink(boolean up) {
        expecting = 0;
        validated = false;
    }

    private void respond(int operation, int status) {
        notify(control, new byte[] {0x10, (byte) operation, (byte) status});
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (characteristic.equals(PACKET)) {
            packet(value);
            return;
        }
        switch (value[0]) {
            case 0x01:                                                // start DFU, value[1] = image type
                expecting = 1;
                break;
            case 0x02:                                                // init packet: 00 starts it, 01 completes it
                if (value[1] == 0) {
                    init.reset();
                    expecting = 2;
                } else {
                    expecting = 0;
                    respond(0x02, init.size() == 14 ? SUCCESS : INVALID_STATE);
                }
                break;
            case 0x08:                                                // packet receipt notification interval
                receiptInterval = value[1] & 0xFF | (value.length > 2 ? (value[2] & 0xFF) << 8 : 0);
                break;
            case 0x03:                                                // receive the image
                image.reset();
                packets = 0;
                expecting = 3;
                break;
            case 0x04:                                                // validate
                byte[] bytes = image.toByteArray();
                int expected = init.size() == 14 ? ByteBuffer.wrap(init.toByteArray(), 12, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF : -1;
                validated = bytes.length == applicationSize && crc16(bytes) == expected;
                respond(0x04, validated ? SUCCESS : CRC_ERROR);
                break;
            case 0x05:                                                // activate and reset
                if (validated) {
                    firmware = image.toByteArray();
                }
                disconnect(20);
                break;
            case 0x06:                                                // reset
                disconnect(20);
                break;
            default:
                respond(value[0], INVALID_STATE);
        }
    }

    private void packet(byte[] value) {
        if (expecting == 1) {
            expecting = 0;
            if (value.length != 12) {
                respond(0x01, INVALID_STATE);
                return;
            }
            applicationSize = ByteBuffer.wrap(value, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            boolean applicationOnly = ByteBuffer.wrap(value, 0, 8).getLong() == 0;    // no soft device, no bootloader
            respond(0x01, applicationOnly && applicationSize > 0 && applicationSize <= FLASH_SIZE ? SUCCESS : DATA_SIZE_EXCEEDS_LIMIT);
        } else if (expecting == 2) {
            init.write(value, 0, value.length);
        } else if (expecting == 3) {
            image.write(value, 0, value.length);
            packets++;
            if (receiptInterval > 0 && packets % receiptInterval == 0) {
                notify(control, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x11).putInt(image.size()).array());
            }
            if (image.size() >= applicationSize) {
                expecting = 0;
                respond(0x03, image.size() == applicationSize ? SUCCESS : DATA_SIZE_EXCEEDS_LIMIT);
            }
        } else {
            respond(0x01, INVALID_STATE);
        }
    }

    /** CRC-16-CCITT: initial value 0xFFFF, polynomial 0x1021. */
    static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
