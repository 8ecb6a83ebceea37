package com.garletia.tcat;

/**
 * What was done with a deployment version.
 */
public class DeploymentAction {

    public enum Action {
        DEPLOY, REDEPLOY, UNDEPLOY
    }

    /**
     * DeploymentService sets a new one on a version each time it applies an action to it.
     */
    private final Action action;

    public DeploymentAction(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
