/*
 * A provider record bundling its Practice, per-attribute ratings, comments, insurances and a list
 * of schedule strings. Strings default to "" and lists to empty ArrayLists, while practice starts
 * null. RatingsAdapter shows the ratings and CommentAdapter the comments. getAvatarURL turns ""
 * into null, as Practice.getLogo does.
 */
package com.valtavio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable with a fixed serialVersionUID. Changing the fields or that id breaks reading
 * instances serialized earlier.
 */
public class Provider implements Serializable {

    private static final long serialVersionUID = 5927044603853736937L;


    private int id;

    private String day = "";

    private String firstName = "";

    private String lastName = "";

    private String fullNameWithTitle = "";

    private String providerType = "";

    private String avatarURL = "";

    private String phone = "";

    private String additional = "";

    private String affiliation = "";

    private String certificates = "";

    private String available_times = "";

    /**
     * A double that is 0 until set.
     */
    private double averageRating;

    private boolean privateDoctor;

    /**
     * Per-attribute Rating entries, with one RatingsAdapter row for each.
     */
    private ArrayList<Rating> rating = new ArrayList<Rating>();

    /**
     * A List<String>, not a map. setScheduleHashMap stores whatever List it is given, and
     * serializing this provider needs that List to be Serializable.
     */
    private List<String> scheduleHashMap = new ArrayList<String>();

    /**
     * The only object field with no default, so it stays null until setPractice runs.
     */
    private Practice practice;

    private ArrayList<Insurances> insurances = new ArrayList<Insurances>();

    private ArrayList<Comment> comments = new ArrayList<Comment>();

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

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullNameWithTitle() {
        return fullNameWithTitle;
    }

    public void setFullNameWithTitle(String fullNameWithTitle) {
        this.fullNameWithTitle = fullNameWithTitle;
    }

    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    /**
     * null when no avatar is set, because Picasso rejects an empty path.
     */
    public String getAvatarURL() {
        // Calling equals on the literal also lets a null avatarURL come back as null.
        return "".equals(avatarURL) ? null : avatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAdditional() {
        return additional;
    }

    public void setAdditional(String additional) {
        this.additional = additional;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public String getCertificates() {
        return certificates;
    }

    public void setCertificates(String certificates) {
        this.certificates = certificates;
    }

    public String getAvailable_times() {
        return available_times;
    }

    public void setAvailable_times(String available_times) {
        this.available_times = available_times;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    public void setPrivateDoctor(boolean privateDoctor) {
        this.privateDoctor = privateDoctor;
    }

    public ArrayList<Rating> getRating() {
        // Returns the live list, so a caller's changes alter this provider; the other list getters
        // behave the same way.
        return rating;
    }

    public void setRating(ArrayList<Rating> rating) {
        this.rating = rating;
    }

    public List<String> getScheduleHashMap() {
        return scheduleHashMap;
    }

    public void setScheduleHashMap(List<String> scheduleHashMap) {
        this.scheduleHashMap = scheduleHashMap;
    }

    public Practice getPractice() {
        return practice;
    }

    public void setPractice(Practice practice) {
        this.practice = practice;
    }

    public ArrayList<Insurances> getInsurances() {
        return insurances;
    }

    /**
     * Replaces the reference without copying, so the caller's list is shared from then on.
     */
    public void setInsurances(ArrayList<Insurances> insurances) {
        this.insurances = insurances;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }
}
