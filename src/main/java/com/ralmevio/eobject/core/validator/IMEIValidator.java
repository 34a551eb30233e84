package com.ralmevio.eobject.core.validator;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IMEI validator
 */
public final class IMEIValidator {
	/** Logger **/
	private static final Logger LOGGER = LoggerFactory.getLogger(IMEIValidator.class);
	
	/** Regex pattern for IMEI **/
	private static Pattern pattern = Pattern.compile("^[0-9]{15}$");

	private IMEIValidator() {
	}

	/**
	 * Validates an IMEI
	 * 
	 * @param imei
	 *            a string corresponding to the IMEI to validate
	 * @return true if valid, false if invalid
	 */
	public static boolean isValid(final String imei) {

		// Only spaces are removed. A null imei throws NullPointerException.
		String strippedImei = imei.replace(" ", "");

		// Exactly 15 ASCII digits must remain; anything else is rejected before the checksum.
		if (!pattern.matcher(strippedImei).matches()) {
			return false;
		}
		int len = strippedImei.length();
		int sum = 0;
		for (int i = 0; i < len; i++) {

			// Luhn check read from the rightmost digit. Digits at odd offsets are doubled, and 9
			// is subtracted when the result is over 9, e.g. 8 gives 16, then 7.
			int d = Integer.parseInt(String.valueOf(strippedImei.charAt(len - i - 1)));
			// duplicate every second number
			if (i % 2 != 0) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
		}
		// final sum%10 should be 0 if valid
		return sum % 10 == 0;
	}
}
