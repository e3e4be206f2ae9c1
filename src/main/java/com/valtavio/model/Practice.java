/*
 * Address, contact details, coordinates and gallery image URLs for one practice. Strings default
 * to "" and images to an empty list, so reads need no null checks. getLogo is the exception,
 * turning "" into null. PracticeMapActivity reads the name and the coordinates.
 */
package com.valtavio.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable with a fixed serialVersionUID. Changing the fields or that id breaks reading
 * instances serialized earlier.
 */
public class Practice implements Serializable {

    private static final long serialVersionUID = 4509791856891286484L;


    private int id;

    /**
     * PracticeMapActivity uses this as the default title and as the label inside the geo: URI.
     */
    private String practice_name = "";

    private String streetNumber = "";

    private String city = "";

    private String state = "";

    private String country = "";

    private String zipCode = "";

    private String website = "";

    private String email = "";

    private String fax = "";

    private String publicPhone = "";

    private String description = "";

    private String logo = "";

    private String timezone = "";

    /**
     * Kept as text. PracticeMapActivity puts it straight into a geo: URI and treats "" as missing.
     */
    private String latitude = "";

    private String longitude = "";

    /**
     * setImages replaces this reference, so a null passed in displaces the empty default.
     */
    private ArrayList<String> images = new ArrayList<String>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPractice_name() {
        return practice_name;
    }

    public void setPractice_name(String practice_name) {
        this.practice_name = practice_name;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getPublicPhone() {
        return publicPhone;
    }

    public void setPublicPhone(String publicPhone) {
        this.publicPhone = publicPhone;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * null when no logo is set, because Picasso rejects an empty path.
     */
    public String getLogo() {
        // Calling equals on the literal also lets a null logo come back as null instead of
        // throwing.
        return "".equals(logo) ? null : logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public ArrayList<String> getImages() {
        // Returns the live list, so a caller's changes alter this practice.
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }
}
