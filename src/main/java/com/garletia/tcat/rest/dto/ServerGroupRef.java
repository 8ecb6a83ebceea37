/*
 * Names a server group and links to it, the light form a Server keeps in its groups list.
 */
package com.garletia.tcat.rest.dto;

/**
 * A link to a server group.
 */
public class ServerGroupRef {

    private String name;

    private String href;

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
