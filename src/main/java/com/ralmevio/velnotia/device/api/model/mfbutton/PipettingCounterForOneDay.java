/*
 * Counts pipetting cycles of one day in ten slots. The day runs from 0h to 4h, then two-hour slots
 * up to 20h, then 20h to 24h.
 */
package com.ralmevio.velnotia.device.api.model.mfbutton;

import lombok.Data;

/**
 * Pipetting counters of one day, per time slot.
 */
@Data
public class PipettingCounterForOneDay {

    /**
     * The first and last slots span four hours each, so their counts are not directly comparable
     * with the two-hour slots.
     */
    private int from0HTo4H;
    private int from4HTo6H;
    private int from6HTo8H;
    private int from8HTo10H;
    private int from10HTo12H;
    private int from12HTo14H;
    private int from14HTo16H;
    private int from16HTo18H;
    private int from18HTo20H;
    private int from20HTo24H;
}
