/*
 * Finds a record kind from the first two characters of a line and gives the number of address
 * bytes that kind carries.
 */
package com.ralmevio.velnotia.device.internal.model.dfu.usb;

/**
 * S19 types.
 * 
 * 
 */
public enum S19RecordType {

    S0("S0", 2), S1("S1", 2), S2("S2", 3), S3("S3", 4), S5("S5", 2), S7("S7",
            4), S8("S8", 3), S9("S9", 2);

    private String prefix;
    /**
     * Address length in bytes is 2, 3 or 4 depending on the kind; for example, S2 uses 3.
     */
    private int addressSize;

    private S19RecordType(String prefix, int addressSize) {
        this.prefix = prefix;
        this.addressSize = addressSize;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getAddressSize() {
        return addressSize;
    }

    public static S19RecordType fromLine(String line) {
        for (S19RecordType type : S19RecordType.values()) {
            // Prefixes are tested in declaration order, so a line starting "S4", "S6" or lowercase
            // "s1" matches none of them and gets null.
            if (line.startsWith(type.prefix)) {
                return type;
            }
        }
        return null;
    }
}
