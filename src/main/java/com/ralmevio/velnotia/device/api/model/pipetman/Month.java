package com.ralmevio.velnotia.device.api.model.pipetman;

/**
 * <p>
 * Month of a maintenance date. The constant names are the words the Pipetman sends and reads (this project's choice).
 * </p>
 */
public enum Month {

    JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER
}
