/*
 * Checks a time-slot pattern made of cron4j scheduling patterns joined by '|', and throws on the
 * first period cron4j rejects.
 */
package com.ralmevio.eobject.core.validator;

import com.ralmevio.eobject.core.exception.EObjectCoreException;

import it.sauronsoftware.cron4j.SchedulingPattern;
import lombok.SneakyThrows;

/**
 * TimeSlot validator
 *
 */
public final class TimeSlotValidator {

    private TimeSlotValidator() {
    }

    /**
     * Allows to validate a TimeSlot pattern
     *
     * @param pattern
     * @throws EObjectCoreException
     */
    @SneakyThrows
    public static synchronized void validate(String pattern) {
        
        // The pipe is escaped because split takes a regex; "0 8 * * *|0 18 * * *" gives two
        // periods, each validated on its own.
        for (String period : pattern.split("\\|")) {
            if (!SchedulingPattern.validate(period)) {
                throw new EObjectCoreException("pattern '" + period + "' is not available");
            }
        }

    }
}
