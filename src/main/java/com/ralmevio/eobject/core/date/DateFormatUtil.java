/*
 * Hands out private copies of a set of date formatters and does fixed-length day arithmetic on
 * Date values. The static formatters act only as templates: each getter returns a clone, and the
 * clones are what callers format and parse with. getFormatDate passes the current time through a
 * caller's formatter to drop whatever that pattern does not show.
 */
package com.ralmevio.eobject.core.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatUtil {

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int.
	 */
	private static final int ONE_DAY_OFFSET = 24 * 60 * 60 * 1000;
	/**
	 * 86,399,999 ms: added to a midnight value this gives 23:59:59.999 of the same day.
	 */
	private static final int END_DAY_OFFSET = ONE_DAY_OFFSET - 1;

	private static final String ISO_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String EN_FORMAT = "MM/dd/yyyy";
	private static final String EN_FORMAT_DT = "MM/dd/yyyy HH:mm";
	private static final String US_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";
	
	private static final SimpleDateFormat ISO_FORMATTER = new SimpleDateFormat(ISO_FORMAT);
	private static final SimpleDateFormat EN_FORMATTER = new SimpleDateFormat(EN_FORMAT);
	private static final SimpleDateFormat EN_FORMATTER_DT = new SimpleDateFormat(EN_FORMAT_DT);
	private static final SimpleDateFormat US_FORMATTER = new SimpleDateFormat(US_FORMAT);

	public static synchronized SimpleDateFormat getIsoFormatter() {
		// SimpleDateFormat keeps mutable state while it works, so callers get their own clone
		// rather than sharing this instance.
		return (SimpleDateFormat) ISO_FORMATTER.clone();
	}
	
	public static synchronized SimpleDateFormat getEnFormatter() {
		return (SimpleDateFormat) EN_FORMATTER.clone();
	}
	
	public static synchronized SimpleDateFormat getEnFormatterDt() {
		return (SimpleDateFormat) EN_FORMATTER_DT.clone();
	}

	public static synchronized SimpleDateFormat getUsFormatter() {
		return (SimpleDateFormat) US_FORMATTER.clone();
	}

	public static synchronized Date getFormatDate(final SimpleDateFormat _formatter) throws ParseException {
		// With an EN formatter the text is only "MM/dd/yyyy", so parsing it back gives midnight of
		// today in that formatter's time zone.
		return _formatter.parse(_formatter.format(new Date()));
	}

	public static synchronized Date getPreviousDate(final Date _date) {
		Date result = null;
		if (_date != null) {
			// Subtracts exactly 24 hours of milliseconds; a null date gives null.
			result = new Date(_date.getTime() - ONE_DAY_OFFSET);
		}
		return result;
	}

	public static synchronized Date getEndDayDate(final Date _date) {

		Date result = null;
		if (_date != null) {
			// A null date gives null; otherwise the result is the last millisecond before the next
			// fixed 24-hour mark.
			result = new Date(_date.getTime() + END_DAY_OFFSET);
		}
		return result;
	}
}
