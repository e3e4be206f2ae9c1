/*
 * Plain data for one booked appointment and the Provider it is with. String fields start as ""
 * rather than null, so reading a field that was never set gives an empty string. id starts at 0
 * and the flags start false.
 */
package com.valtavio.model;

import java.io.Serializable;

/**
 * Serializable with a fixed serialVersionUID. Changing the fields or that id breaks reading
 * instances serialized earlier.
 */
public class Appointments implements Serializable {

    private static final long serialVersionUID = 5740142715570112103L;


    private int id;

    private String day = "";

    private String startTime = "";

    private String endTime = "";

    private String fileNumber = "";

    private String patient_name = "";

    private String relationId = "";

    private String reason = "";

    /**
     * followup, firstTime and waitingList are independent; nothing here stops more than one being
     * true.
     */
    private boolean followup;

    private boolean firstTime;

    private boolean waitingList;

    /**
     * Serialized along with the appointment, so Provider and everything it holds must be
     * Serializable too.
     */
    private Provider provider;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public void setPatient_name(String patient_name) {
        this.patient_name = patient_name;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isFollowup() {
        return followup;
    }

    public void setFollowup(boolean followup) {
        this.followup = followup;
    }

    public boolean isFirstTime() {
        return firstTime;
    }

    public void setFirstTime(boolean firstTime) {
        this.firstTime = firstTime;
    }

    public boolean isWaitingList() {
        return waitingList;
    }

    public void setWaitingList(boolean waitingList) {
        this.waitingList = waitingList;
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }
}
