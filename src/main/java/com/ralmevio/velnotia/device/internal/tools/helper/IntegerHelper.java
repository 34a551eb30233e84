package com.ralmevio.velnotia.device.internal.tools.helper;

/**
 * Integer helper
 * 
 *
 */
public abstract class IntegerHelper {
    
    /* Methods ===============================================================*/
    
    /**
     * extract integer value from an array of bytes
     * @param data the array of data to read
     * @return the value corresponding to the given array of bytes
     */
    public static int fromBytes(byte[] data) {
        int result = 0;
        for (int index = 0; index < data.length; index++) {
            // Big-endian: the first byte is the most significant, e.g. {0x01, 0x02} gives 258.
            // Masking with 0xFF keeps negative bytes from sign-extending. An empty array gives 0.
            result += (data[index] & 0xFF) << (8 * ((data.length - index) - 1));
        }
        return result;
    }
    
    /**
     * convert an integer value into an array of bytes
     * @param value the value to transform 
     * @param bytesSize the bytes size
     * @return the array of data corresponding to the given value
     */
    public static byte[] toBytes(int value, int bytesSize) {
        byte[] result = new byte[bytesSize];
        
        // generate field
        for (int index = 0; index < bytesSize; index++) {
            // Big-endian, keeping only the low bytesSize bytes of value, e.g. 258 with size 2
            // gives {0x01, 0x02}.
            result[index] = (byte) ((value >> (8 * ((bytesSize - index) - 1))) & 0xFF);
        }
        
        return result;
    }
}
