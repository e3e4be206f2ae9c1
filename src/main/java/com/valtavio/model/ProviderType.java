package com.valtavio.model;

/**
 * A speciality; id is the server's id.
 */
public class ProviderType {

    private int id;

    private String name;

    public ProviderType() {
    }

    public ProviderType(int id, String name) {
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
