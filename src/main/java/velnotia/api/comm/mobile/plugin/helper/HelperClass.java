package velnotia.api.comm.mobile.plugin.helper;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Static helpers for hex conversion, chunking writes into 20-byte pieces, sending kept-alive
 * Cordova callbacks and reading dates from millisecond timestamps.
 */
public class HelperClass {

    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * convert Byte to string in Hexadecimal string
     *
     * @param bytes
     * @return String
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0..255 so the table index stays valid:
            // (byte)0xAB gives 171, written as "AB".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * convert hex in string to a vector of bytes
     *
     * @param s
     * @return byte[]
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        // Each byte needs two hex digits, so an odd length cannot be split into whole bytes.
        if ((len % 2) == 1) {
            throw new IllegalArgumentException("hexToBytes requires an even-length String parameter");
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // High digit first: "1F" gives 1 * 16 + 15 = 31.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * divide byte array binary data to chunks of byte arrays of at most 20 bytes each
     *
     * @param binaryData
     * @return List of chunks
     */
    public static List<byte[]> chunkBinaryData(final byte[] binaryData) {
        List<byte[]> chunkList = new ArrayList<>();
        int chunkSize = 20;
        // Ceiling division, at least 1: 45 bytes give (45 + 19) / 20 = 3 chunks.
        int nbOfLoop = Math.max(1, ((binaryData.length + chunkSize - 1) / chunkSize));
        // Adds every full chunk except the last one.
        for (int z = 1; z < nbOfLoop; z++) {
            chunkList.add(Arrays.copyOfRange(binaryData, 0 + (z - 1) * chunkSize, 0 + z * chunkSize));
        }
        // Both branches of the end index work out to binaryData.length, so the last chunk holds
        // the remaining 1 to 20 bytes (none for empty data): for 45 bytes it is 40..45.
        chunkList.add(Arrays.copyOfRange(binaryData, 0 + (nbOfLoop - 1) * chunkSize, binaryData.length % 20 == 0 ? binaryData.length : binaryData.length % 20 + (nbOfLoop - 1) * chunkSize));
        return chunkList;
    }

    /**
     * send a JSON callback with keeping Callback for plugin callback to be called multiple times
     *
     * @param c
     * @param message
     */
    public static void keepCallback(CallbackContext c, JSONObject message) {
        PluginResult r = new PluginResult(PluginResult.Status.OK, message);
        // Keeping the callback leaves the JavaScript side registered, so the same context can
        // deliver further results.
        r.setKeepCallback(true);
        // With a null context the result is built but never sent.
        if (c != null) c.sendPluginResult(r);
    }
    /**
     * send a callback with keeping Callback for plugin callback to be called multiple times
     *
     * @param c
     * @param message
     */
    public static void keepCallback(CallbackContext c, String message) {
        PluginResult r = new PluginResult(PluginResult.Status.OK, message);
        r.setKeepCallback(true);
        if (c != null) c.sendPluginResult(r);
    }

    @Nullable
    /**
     * get extension by file name
     *
     * @param fileName
     * @return String
     */
    public static String getExt(String fileName) {
        int i = fileName.lastIndexOf(".");
        // i > 0 makes a name with no dot, or one whose only dot is the first character (".txt"),
        // return null; "Data.CSV" gives "csv".
        if (i > 0) {
            return fileName.substring(i + 1).toLowerCase();
        } else {
            return null;
        }
    }

    /**
     * get the number of the day from a timestamp
     *
     * @param unixTimestamp
     * @return int
     */
    public static int getDayofYear(long unixTimestamp) {
        // Uses the device's default time zone, and the timestamp is in milliseconds, as
        // Date.setTime expects.
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        date.setTime(unixTimestamp);
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * get the number of the month from a timestamp
     *
     * @param unixTimestamp
     * @return int
     */
    public static int getMonthofYear(long unixTimestamp) {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        date.setTime(unixTimestamp);
        calendar.setTime(date);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 for January through 12 for December.
        return calendar.get(Calendar.MONTH) + 1;
    }
}
