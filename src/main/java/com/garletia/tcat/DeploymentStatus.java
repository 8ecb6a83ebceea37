package com.garletia.tcat;

/**
 * The outcome of a deployment version's last action.
 */
public enum DeploymentStatus {
    /**
     * A version that has never been applied has a null status rather than one of these.
     */
    DEPLOYED, UNDEPLOYED, FAILED
}
