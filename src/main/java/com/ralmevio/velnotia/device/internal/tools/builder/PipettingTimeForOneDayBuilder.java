/*
 * Decodes a byte array into a PipettingTimeForOneDay by reading ten consecutive two-byte values,
 * converting each with IntegerHelper and storing them in the ten time slots in setter order from
 * the 0H-4H slot to the 20H-24H slot.
 */
package com.ralmevio.velnotia.device.internal.tools.builder;

import com.ralmevio.velnotia.device.api.model.mfbutton.PipettingTimeForOneDay;
import com.ralmevio.velnotia.device.internal.tools.helper.IntegerHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class PipettingTimeForOneDayBuilder {

	public static PipettingTimeForOneDay fromBytes(final byte[] bytes) {
		PipettingTimeForOneDay item = new PipettingTimeForOneDay();

		ByteArrayInputStream input = new ByteArrayInputStream(bytes);
		// One two-byte buffer is reused for every slot, and each read overwrites it with the next
		// pair, so with a 20-byte input bytes 0-1 fill the first slot and bytes 18-19 the last.
		byte[] buffer = new byte[2];

		try {
			input.read(buffer);
			item.setFrom0HTo4H(IntegerHelper.fromBytes(buffer));
			input.read(buffer);
			item.setFrom4HTo6H(IntegerHelper.fromBytes(buffer));
			input.read(buffer);
			item.setFrom6HTo8H(IntegerHelper.fromBytes(buffer));
			input.read(buffer);
			item.setFrom8HTo10H(IntegerHelper.fromBytes(buffer));
			input.read(buffer);
			item.setFrom10HTo12H(IntegerHelper.fromBytes(buffer));
			input.read(buffer);
			item.setFrom12HTo14H(IntegerHelper.fromBytes(buffer));
			input.read(buffer);
			item.setFrom14HTo16H(IntegerHelper.fromBytes(buffer));
			input.read(buffer);
			item.setFrom16HTo18H(IntegerHelper.fromBytes(buffer));
			input.read(buffer);
			item.setFrom18HTo20H(IntegerHelper.fromBytes(buffer));
			input.read(buffer);
			item.setFrom20HTo24H(IntegerHelper.fromBytes(buffer));

		} catch (IOException e) {
		}

		return item;
		
	}
}
