/*
 * A mutable transfer object for one deployment version, with a setter for every field and add
 * methods that append to the applications and servers lists.
 */
package com.garletia.tcat.rest.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A deployment version: which applications go to which servers, and the deployment's last action and status.
 */
public class DeploymentInfo {

    private String id;

    private String href;

    private String name;

    /**
     * Action and status are plain strings here rather than the DeploymentAction.Action and
     * DeploymentStatus types.
     */
    private String action;

    private String status;

    private Date lastModified;

    /**
     * Both lists start empty, so addApplication and addServer work without a setter call; a setter
     * replaces the list object itself.
     */
    private List<Application> applications = new ArrayList<Application>();

    private List<ServerRef> servers = new ArrayList<ServerRef>();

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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public List<Application> getApplications() {
        return applications;
    }

    public void setApplications(List<Application> applications) {
        this.applications = applications;
    }

    public List<ServerRef> getServers() {
        return servers;
    }

    public void setServers(List<ServerRef> servers) {
        this.servers = servers;
    }

    public void addApplication(Application application) {
        applications.add(application);
    }

    public void addServer(ServerRef server) {
        servers.add(server);
    }
}
