package com.garletia.tcat;

/**
 * An agent that is known and not registered; it can be posted to /servers as it is.
 */
public class DiscoveredServer {

    private final String name;

    /**
     * Compared as an exact string with the URL given to register, and register removes the first
     * entry that matches.
     */
    private final String agentUrl;

    public DiscoveredServer(String name, String agentUrl) {
        this.name = name;
        this.agentUrl = agentUrl;
    }

    public String getName() {
        return name;
    }

    public String getAgentUrl() {
        return agentUrl;
    }
}
