/*
 * Holds one version's plan, its applications and target server ids, together with values
 * DeploymentService fills in: a random id and the date when the version is saved, the server names
 * looked up from the ids, and the last action and status after each deploy or undeploy.
 */
package com.garletia.tcat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One version of a deployment: which applications go to which servers, and what was last done
 * with them. serverIds and serverNames are parallel lists.
 */
public class DeploymentVersion {

    private String id;

    private Date date;

    private List<Application> applications = new ArrayList<Application>();

    /**
     * Read by DeploymentService on every deploy or undeploy; serverNames is rebuilt from this
     * list, in the same order, when the version is saved.
     */
    private List<String> serverIds = new ArrayList<String>();

    private List<String> serverNames = new ArrayList<String>();

    private DeploymentAction lastAction;

    /**
     * Null until the first action; DeploymentService.undeployAll skips versions whose status is
     * null.
     */
    private DeploymentStatus status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public List<Application> getApplications() {
        return applications;
    }

    public void setApplications(List<Application> applications) {
        this.applications = applications;
    }

    public void addApplication(Application application) {
        applications.add(application);
    }

    public List<String> getServerIds() {
        return serverIds;
    }

    public void setServerIds(List<String> serverIds) {
        this.serverIds = serverIds;
    }

    public void addServerId(String serverId) {
        serverIds.add(serverId);
    }

    public List<String> getServerNames() {
        return serverNames;
    }

    public void setServerNames(List<String> serverNames) {
        this.serverNames = serverNames;
    }

    public DeploymentAction getLastAction() {
        return lastAction;
    }

    public void setLastAction(DeploymentAction lastAction) {
        this.lastAction = lastAction;
    }

    public DeploymentStatus getStatus() {
        return status;
    }

    public void setStatus(DeploymentStatus status) {
        this.status = status;
    }
}
