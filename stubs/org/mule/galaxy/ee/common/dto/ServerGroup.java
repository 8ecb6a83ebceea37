// Stand-in for the outside registry library's ServerGroup, which is not served here.
package org.mule.galaxy.ee.common.dto;

public class ServerGroup {

    private String id;

    private String name;

    private int serverCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
