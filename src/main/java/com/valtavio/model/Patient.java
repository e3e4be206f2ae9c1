/*
 * Unlike the Serializable models here, it has no field defaults and does not implement
 * Serializable. Every unset String reads as null and id reads as 0. Only id and firstName have
 * setters.
 */
package com.valtavio.model;

/**
 * The signed-in patient, as DatabaseHelper stores it.
 */
public class Patient {

    private int id;

    private String firstName;

    private String lastName;

    private String middleName;

    private String birthday;

    private String gender;

    private String country;

    private String state;

    private String city;

    private String streetNumber;

    private String zipCode;

    /**
     * Coordinates are held as strings, as in Practice.
     */
    private String longitude;

    private String latitude;

    /**
     * A String here, while Insurances uses an int id, so matching the two needs a conversion.
     */
    private String insuranceId;

    private String nationalNumber;

    private String email;

    private String authenticationToken;

    private String language;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getInsuranceId() {
        return insuranceId;
    }

    public String getNationalNumber() {
        return nationalNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public String getLanguage() {
        return language;
    }
}
