/*
 * A mutable bean for one registered server: its id and link, name and type, the hosts its agent
 * runs on, environment variables, links to its groups and deployments, and its health. Groups and
 * deployments are held as name-and-href references, not as full ServerGroup or deployment objects.
 * The setters store the given lists and map themselves, without copying or defaulting nulls, so
 * whoever passes a collection in still shares it.
 */
package com.garletia.tcat.rest.dto;

import java.util.List;
import java.util.Map;

/**
 * A registered server.
 */
public class Server {

    private String id;

    private String href;

    private String name;

    private String type;

    private List<String> hosts;

    private Map<String, String> environmentVariables;

    /**
     * ServersTest expects a group rename to show on the next read of the server, and a deleted
     * group to drop out, leaving an empty list.
     */
    private List<ServerGroupRef> groups;

    private List<DeploymentRef> deployments;

    /**
     * ServersTest reads lastStatus "Registered" from this for a server that has just been
     * registered.
     */
    private ServerHealth health;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public List<ServerGroupRef> getGroups() {
        return groups;
    }

    public void setGroups(List<ServerGroupRef> groups) {
        this.groups = groups;
    }

    public List<DeploymentRef> getDeployments() {
        return deployments;
    }

    public void setDeployments(List<DeploymentRef> deployments) {
        this.deployments = deployments;
    }

    public ServerHealth getHealth() {
        return health;
    }

    public void setHealth(ServerHealth health) {
        this.health = health;
    }
}
