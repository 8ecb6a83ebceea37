/*
 * Bean for a server group as it is listed and read: id, link, name, and how many servers belong to
 * it.
 */
package com.garletia.tcat.rest.dto;

/**
 * A server group and the number of servers in it.
 */
public class ServerGroup {

    private String id;

    private String href;

    private String name;

    /**
     * ServersTest expects 1 here once one server has been registered with this group's id.
     */
    private int serverCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getServerCount() {
        return serverCount;
    }

    public void setServerCount(int serverCount) {
        this.serverCount = serverCount;
    }
}
