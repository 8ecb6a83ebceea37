/*
 * Pairs a server's name with its link; it can be built empty and filled through the setters, or
 * given both values at once.
 */
package com.garletia.tcat.rest.dto;

/**
 * A link to a server.
 */
public class ServerRef {

    private String name;

    private String href;

    public ServerRef() {
    }

    public ServerRef(String name, String href) {
        this.name = name;
        this.href = href;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
