/*
 * An immutable record of one listing entry: the constructor fixes all five values and the getters
 * only read them back, so an instance never changes after it is built.
 */
package com.garletia.common.agent.file;

/**
 * A file or folder on a server, as a listing shows it.
 */
public class File {

    private final String name;

    private final String path;

    /**
     * Tells a folder from a file, which matters to callers because FileService.list returns null
     * rather than entries for a path that is not a folder.
     */
    private final boolean directory;

    private final long size;

    private final long lastModified;

    public File(String name, String path, boolean directory, long size, long lastModified) {
        this.name = name;
        this.path = path;
        this.directory = directory;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }
}
