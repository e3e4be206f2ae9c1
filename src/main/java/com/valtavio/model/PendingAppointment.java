/*
 * A provider, preferred day and reason with no defaults. It is not Serializable, unlike
 * Appointments, and every field starts null.
 */
package com.valtavio.model;

/**
 * A request for an appointment on a preferred day, before a time is given.
 */
public class PendingAppointment {

    private Provider provider;

    private String preferredDay;

    private String reason;

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public String getPreferredDay() {
        return preferredDay;
    }

    public void setPreferredDay(String preferredDay) {
        this.preferredDay = preferredDay;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
