/*
 * A mutable record of one registered server, with a copy constructor that ServerManager uses so
 * that its stored records and the objects it hands out can change independently.
 */
package com.garletia.tcat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerHealth;

/**
 * A registered server: the agent it runs and what the console keeps about it.
 */
public class Server {

    private String id;

    private String name;

    private String agentUrl;

    private String type;

    /**
     * Filled by ServerManager.register with the agent URL's protocol, host and port, without the
     * path.
     */
    private List<String> hosts = new ArrayList<String>();

    private Map<String, String> environmentVariables = new HashMap<String, String>();

    private List<ServerGroup> groups = new ArrayList<ServerGroup>();

    /**
     * Not duplicated by the copy constructor: a copy shares this object, so health changes on a
     * copy reach the original.
     */
    private ServerHealth health = new ServerHealth();

    /**
     * Deployment id to deployment name, for the deployments on this server.
     */
    private Map<String, String> deployments = new HashMap<String, String>();

    private String profileId;

    public Server() {
    }

    /**
     * A copy whose lists and maps can change without changing the original.
     */
    public Server(Server s) {
        id = s.id;
        name = s.name;
        agentUrl = s.agentUrl;
        type = s.type;
        hosts = new ArrayList<String>(s.hosts);
        // A null map stays null in the copy rather than becoming empty.
        environmentVariables = s.environmentVariables == null ? null : new HashMap<String, String>(s.environmentVariables);
        // The list is new, but its ServerGroup elements are the same objects as in the original.
        groups = new ArrayList<ServerGroup>(s.groups);
        health = s.health;
        // Written by DeploymentService after each deploy or undeploy on this server, then stored
        // through ServerManager.saveServer.
        deployments = new HashMap<String, String>(s.deployments);
        profileId = s.profileId;
    }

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

    public String getAgentUrl() {
        return agentUrl;
    }

    public void setAgentUrl(String agentUrl) {
        this.agentUrl = agentUrl;
    }

    public String getType() {
        return type;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public List<ServerGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<ServerGroup> groups) {
        this.groups = groups;
    }

    public ServerHealth getHealth() {
        return health;
    }

    public Map<String, String> getDeployments() {
        return deployments;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }
}
