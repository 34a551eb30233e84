package com.ralmevio.velnotia.device.internal.tools.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class to manage byte[]
 */
public abstract class ByteHelper {

    /**
     * Empty input matches too, because of the "*" quantifier; the length check runs first and
     * allows zero.
     */
    private static final String HEXA_FORMAT = "^[A-Fa-f0-9]*$";

    /**
     * Translate an array of bytes into hexadecimal string.
     * <p>
     * Example with byte[] = [67, 83]<br>
     * 67 in hexa is 43 and 83 in hexa is 53<br>
     * => return "0x4353"
     * </p>
     * 
     * @param array
     *            the array of bytes to translate
     * @return hexadecimal string corresponding to the array of bytes
     */
    public static String toHexString(byte[] array) {
        // Empty input gives "" without the "0x" prefix, so "0x" never appears alone.
        String res = "";
        if (array.length > 0) {
            res = "0x";
            for (int i = 0; i < array.length; i++) {
                // Masking undoes sign extension, so -1 becomes 255 and prints "ff" instead of
                // "ffffffff".
                int v = array[i] & 0xFF;
                // Pads single digits, so 5 prints "05" and every byte takes exactly two lowercase
                // characters.
                String hex = (v <= 0x0F ? "0" : "") + Integer.toHexString(v);
                res = res + hex;
            }
        }
        return res;
    }

    /**
     * Translate an hexadecimal string into an array of byte.
     * <p>
     * Pay attention to the spelling of the given string ! It is not case sensitive but it:
     * <ul>
     * <li>starts with "0x" eventually</li>
     * <li>is only composed of numbers and letters from A to F</li>
     * <li>has an even number elements</li>
     * </ul>
     * Example with string = "4353"<br>
     * [67, 83]<br>
     * => return 67 in hexa is 43 and 83 in hexa is 53
     * </p>
     * 
     * @param string
     *            the string to translate
     * @return an array of bytes corresponding to the given string
     * @throws IllegalArgumentException
     *             if the given string is not correct
     */
    public static byte[] fromString(String string) {
        String str = string;
        // Only a lowercase "0x" prefix is stripped; "0X..." still contains "X" and fails the
        // format check below. "0x" alone gives an empty array.
        if (str.startsWith("0x")) {
            str = str.substring(2);
        }

        // The length check runs before the format check, so odd-length input reports the length
        // message. A null string throws NullPointerException here or above.
        if (str.length() % 2 != 0) {
            throw new IllegalArgumentException("length of " + string
                    + " is invalid : an even number of characters is expected");
        }

        if (!str.matches(HEXA_FORMAT)) {
            throw new IllegalArgumentException(string
                    + " does not match with format " + HEXA_FORMAT);
        }

        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Both characters are known to be hex digits here, so digit() returns 0..15: "43"
            // gives (4 << 4) + 3 = 67. "ff" gives 255, which the cast turns into -1.
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character
                    .digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns a byte array whose content is those of the specified array reversed.
     * <p>
     * Example : <br>
     * given array = {1, 2, 3}<br>
     * returned array = {3, 2, 1}<br>
     * </p>
     * 
     * @param array
     *            the given array to reverse
     * @return a byte array whose content is those of the specified array reversed
     */
    public static byte[] reverse(byte[] array) {
        // Always a new array; the input is left unchanged, and an empty input gives an empty
        // result.
        byte[] res = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = array[array.length - 1 - i];
        }
        return res;
    }

    /**
     * Split the given array into a list of arrays with predefined size. <br>
     * Example:<br>
     * array= [1,2,43,2,3,0,1,1,2,4,7,9], blockSize=3<br>
     * result is [1,2,43],[2,3,0],[1,1,2],[4,7,9]
     * 
     * @param array
     *            the array of bytes to split
     * @param blockSize
     *            the size of splitted blocks
     * @return a list of block arrays
     * @throws IOException
     *             in case of a error during splitting
     */
    public static List<byte[]> split(byte[] array, int blockSize) throws IOException {
        List<byte[]> blocks = new ArrayList<byte[]>();
        ByteArrayInputStream baInputStream = new ByteArrayInputStream(array);
        // One buffer is reused for every read, so each block must be copied. A negative blockSize
        // throws NegativeArraySizeException.
        byte[] buffer = new byte[blockSize];
        int read;
        // The stream returns -1 when exhausted and 0 when blockSize is 0, and both end the loop.
        // An empty array or a zero blockSize yields an empty list.
        while ((read = baInputStream.read(buffer)) > 0) {
            // Only the bytes actually read are copied, so the last block may be shorter: 10 bytes
            // with blockSize 3 give sizes 3, 3, 3, 1.
            blocks.add(Arrays.copyOf(buffer, read));
        }
        return blocks;
    }

    /**
     * Replace in the given array of byte, each given value by the given array of byte.<br>
     * For example, array= [1,2,43,2,3,0,1,1,2,4,7,9], value=2, replacement=[98]<br>
     * The result is [1,98,43,98,3,0,1,1,98,4,7,9]
     * 
     * @param array
     *            the array of bytes in which to replace values
     * @param value
     *            the value to replace in the array of bytes
     * @param replacement
     *            the array of byte to insert into array at value position
     * @return a copy of the given array
     */
    public static byte[] replace(byte[] array, byte value, byte[] replacement) {
        // write(byte[]) is inherited from OutputStream and declares IOException; that is why the
        // try block exists.
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        try {
            for (byte b : array) {
                if (b == value) {
                    // An empty replacement deletes every occurrence of value. A longer one grows
                    // the result.
                    res.write(replacement);
                } else {
                    res.write(b);
                }
            }
        } catch (IOException e) {
            // cannot happen
        }
        return res.toByteArray();
    }
}
