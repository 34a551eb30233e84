package com.ralmevio.velnotia.device.api.model.mfbutton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * One pipetting cycle: who, when, its score and the force measured along it.
 */
@Data
public class PipettingEvent {

    private String firmwareVersion;
    private int userID;
    private int applicationID;
    private Date date;
    private int score;
    private List<ForceInfo> forceInfos = new ArrayList<ForceInfo>();
}
