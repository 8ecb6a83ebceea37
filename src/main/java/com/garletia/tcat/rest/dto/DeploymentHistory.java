/*
 * Collects link strings for one deployment: the latest version's link and a list of all version
 * links, which addVersion appends to in call order.
 */
package com.garletia.tcat.rest.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Links to a deployment's latest version and to all its versions.
 */
public class DeploymentHistory {

    private String latestVersion;

    /**
     * Starts as an empty list, so addVersion works without a setter call.
     */
    private List<String> versions = new ArrayList<String>();

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public List<String> getVersions() {
        return versions;
    }

    public void setVersions(List<String> versions) {
        this.versions = versions;
    }

    public void addVersion(String version) {
        versions.add(version);
    }
}
