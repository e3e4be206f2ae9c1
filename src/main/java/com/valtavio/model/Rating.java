/*
 * A serializable pair of an attribute name and its numeric score. The score is held as a double
 * and read or written through plain getters and setters.
 */
package com.valtavio.model;

import java.io.Serializable;

public class Rating implements Serializable {

    private static final long serialVersionUID = 1295877157232257300L;


    private String attribute;

    private double rating;

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }
}
