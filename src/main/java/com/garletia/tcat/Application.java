package com.garletia.tcat;

import org.mule.galaxy.Item;

/**
 * A registry item (a WAR file) deployed under a context path.
 */
public class Application {

    private final Item item;

    /**
     * May start with "/" or be empty or null; DeploymentService drops one leading "/" and uses
     * ROOT for an empty path.
     */
    private final String contextPath;

    public Application(Item item, String contextPath) {
        this.item = item;
        this.contextPath = contextPath;
    }

    public Item getItem() {
        return item;
    }

    public String getContextPath() {
        return contextPath;
    }
}
