/*
 * An id and name pair that Services builds from the server list before DatabaseHelper stores it.
 */
package com.valtavio.model;

import java.io.Serializable;

/**
 * Serializable with a fixed serialVersionUID. Changing the fields or that id breaks reading
 * instances serialized earlier.
 */
public class Insurances implements Serializable {

    private static final long serialVersionUID = 460305031940693095L;


    private int id;

    private String name;

    /**
     * Leaves id 0 and name null until the setters fill them.
     */
    public Insurances() {
    }

    public Insurances(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
