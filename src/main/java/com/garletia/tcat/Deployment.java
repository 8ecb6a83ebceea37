package com.garletia.tcat;

import java.util.ArrayList;
import java.util.List;

/**
 * A named deployment and its versions, the latest last.
 */
public class Deployment {

    private String id;

    private String name;

    private DeploymentVersion latest;

    /**
     * newDeploymentVersion appends to this list, so the last entry is the newest version.
     */
    private List<DeploymentVersion> versions = new ArrayList<DeploymentVersion>();

    public Deployment() {
    }

    /**
     * A copy whose fields and versions list can change without changing the original.
     */
    public Deployment(Deployment d) {
        id = d.id;
        name = d.name;
        // latest and the version objects are shared, not copied, so a status set on a version of
        // the copy shows in the original too.
        latest = d.latest;
        versions = new ArrayList<DeploymentVersion>(d.versions);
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

    public DeploymentVersion getLatest() {
        return latest;
    }

    public void setLatest(DeploymentVersion latest) {
        this.latest = latest;
    }

    public List<DeploymentVersion> getVersions() {
        return versions;
    }
}
