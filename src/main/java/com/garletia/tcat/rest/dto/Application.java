package com.garletia.tcat.rest.dto;

/**
 * An application of a deployment: the registry href of its WAR file and its context path.
 */
public class Application {

    private String href;

    private String contextPath;

    private String name;

    /**
     * The no-argument constructor and the setters let the object be created empty and then filled
     * field by field.
     */
    public Application() {
    }

    public Application(String href, String contextPath, String name) {
        this.href = href;
        this.contextPath = contextPath;
        this.name = name;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
