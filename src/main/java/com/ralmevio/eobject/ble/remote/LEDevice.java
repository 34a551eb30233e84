/*
 * Describes a scanned device: a fixed address and address type, plus a connectable flag and name
 * that may be set later.
 */
package com.ralmevio.eobject.ble.remote;

/**
 * A remote device seen by a scan. The address is in display order (most significant byte first).
 */
public class LEDevice {

    private byte[] address;
    private int addressType;
    /**
     * Volatile, so a value set by one thread is seen by readers on another.
     */
    private volatile boolean connectable;
    private volatile String name;

    public LEDevice(byte[] address, int addressType) {
        this.address = address;
        this.addressType = addressType;
    }

    public byte[] getAddress() {
        return address;
    }

    public int getAddressType() {
        return addressType;
    }

    public boolean isConnectable() {
        return connectable;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : address) {
            // Colon before every byte but the first, and %02X prints a byte as two unsigned hex
            // digits: {0x00, 0xAB} gives "00:AB".
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        return sb.toString();
    }

}
