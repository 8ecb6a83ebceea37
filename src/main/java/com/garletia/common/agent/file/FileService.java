package com.garletia.common.agent.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A server agent's files, on the server that RemoteContext names. Paths are relative to the
 * agent's top folder, "" being that folder.
 */
public interface FileService {

    File getFile(String path) throws FileNotFoundException;

    /**
     * The folder's entries, or null when the path is not a folder.
     */
    File[] list(String path) throws FileNotFoundException;

    InputStream download(String path) throws FileNotFoundException;

    void mkdir(String path) throws IOException;

    /**
     * The caller closes the stream; both callers here close it in a finally block. A path of
     * "webapps/ROOT.war" lands in the webapps subfolder of the agent's top folder.
     */
    void upload(String path, InputStream stream) throws IOException;

    /**
     * With backup set, the old content of the file is kept as path + ".bak".
     */
    void upload(String path, InputStream stream, boolean backup) throws IOException;

    /**
     * DeploymentService takes a FileNotFoundException from here to mean the file is already gone.
     */
    void delete(String path) throws IOException;
}
