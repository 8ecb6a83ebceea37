package com.garletia.tcat.rest.dto;

import java.util.List;

/**
 * What registering a server takes: its name, its agent's URL and the ids of its groups.
 */
public class ServerRegistrationRequest {

    private String name;

    /**
     * Must be a URL that no other server uses; otherwise the tests get 400 or 409.
     */
    private String agentUrl;

    /**
     * An id of no existing group makes registration fail with 500 in the tests.
     */
    private List<String> groupIds;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAgentUrl() {
        return agentUrl;
    }

    public void setAgentUrl(String agentUrl) {
        this.agentUrl = agentUrl;
    }

    public List<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds;
    }
}
