package com.valtavio.model;

/**
 * A state: the name shown and the code sent in a search.
 */
public class State {

    private String name;

    private String code;

    public State() {
    }

    public State(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
