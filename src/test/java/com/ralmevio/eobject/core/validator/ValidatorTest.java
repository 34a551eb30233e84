package com.ralmevio.eobject.core.validator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralmevio.eobject.core.exception.EObjectCoreException;

import org.junit.Test;

public class ValidatorTest {

	@Test
	public void imeiNeedsFifteenDigitsAndLuhnChecksum() {
		assertTrue(IMEIValidator.isValid("490154203237518"));
		assertTrue(IMEIValidator.isValid("49 015420 323751 8"));
		assertFalse(IMEIValidator.isValid("490154203237517"));
		assertFalse(IMEIValidator.isValid("49015420323751"));
		assertFalse(IMEIValidator.isValid("49015420323751a"));
		assertFalse(IMEIValidator.isValid("49-0154203237518"));
	}

	@Test
	public void timeSlotAcceptsPipeSeparatedCronPatterns() {
		TimeSlotValidator.validate("0 8 * * 1-5|30 18 * * *");
		TimeSlotValidator.validate("*/15 * * * *");
	}

	@Test
	public void timeSlotRejectsTheFirstBadPattern() {
		try {
			TimeSlotValidator.validate("0 8 * * 1-5|61 25 * * *");
			fail("pattern accepted");
		} catch (Exception e) {
			assertTrue(e instanceof EObjectCoreException);
			assertTrue(e.getMessage().contains("61 25 * * *"));
		}
	}
}
