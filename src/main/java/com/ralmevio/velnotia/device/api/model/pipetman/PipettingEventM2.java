/*
 * One pipetting event reported by a Pipetman M2, with its user, application, firmware, date, error
 * code, duration and event label.
 */
package com.ralmevio.velnotia.device.api.model.pipetman;

import java.util.Date;

import lombok.Data;

/**
 * Pipetting event of a Pipetman M2.
 */
@Data
public class PipettingEventM2 {

    private int userID;
    private int applicationID;
    private String firmwareVersion;
    private Date date;
    /**
     * The error code and the event are kept as raw strings, not enums.
     */
    private String codeError;
    private int eventDuration;
    private String event;
}
