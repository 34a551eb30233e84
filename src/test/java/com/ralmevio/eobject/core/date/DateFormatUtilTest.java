package com.ralmevio.eobject.core.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateFormatUtilTest {

	@Test
	public void previousAndEndOfDay() throws Exception {
		Date midnight = DateFormatUtil.getEnFormatter().parse("03/15/2024");
		assertEquals(DateFormatUtil.getEnFormatter().parse("03/14/2024"), DateFormatUtil.getPreviousDate(midnight));
		assertEquals("2024-03-15 23:59:59.999", DateFormatUtil.getIsoFormatter().format(DateFormatUtil.getEndDayDate(midnight)));
		assertNull(DateFormatUtil.getPreviousDate(null));
		assertNull(DateFormatUtil.getEndDayDate(null));
	}

	@Test
	public void formatDateKeepsWhatThePatternKeeps() throws Exception {
		Calendar today = Calendar.getInstance();
		today.setTime(DateFormatUtil.getFormatDate(DateFormatUtil.getEnFormatter()));
		assertEquals(0, today.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, today.get(Calendar.MINUTE));
		assertEquals(0, today.get(Calendar.MILLISECOND));
	}
}
