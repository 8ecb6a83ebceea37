// Stand-in for the server agents, which run on the managed servers and are not part of this
// project: each server's files are the folder <agents.dir>/<server id> (system property agents.dir,
// default target/agents), and a restart is only logged.
package com.garletia.common.agent;

import com.garletia.common.agent.file.File;
import com.garletia.common.agent.file.FileService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.tcat.monitoring.api.SystemService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalAgents implements FileService, SystemService {

    private final Log log = LogFactory.getLog(getClass());

    private final java.io.File agentsDir = new java.io.File(System.getProperty("agents.dir", "target/agents"));

    /**
     * The file at the path on the current server; a path that leaves the server's folder is refused.
     */
    private java.io.File resolve(String path) {
        java.io.File root = new java.io.File(agentsDir, RemoteContext.getServerId()).getAbsoluteFile();
        root.mkdirs();
        java.io.File file = new java.io.File(root, path).toPath().normalize().toFile();
        if (!file.toPath().startsWith(root.toPath())) {
            throw new SecurityException("The path " + path + " is outside the server's files.");
        }
        return file;
    }

    private static File toFile(java.io.File f, String path) {
        return new File(f.getName(), path, f.isDirectory(), f.length(), f.lastModified());
    }

    public File getFile(String path) throws FileNotFoundException {
        java.io.File f = resolve(path);
        if (!f.exists()) {
            throw new FileNotFoundException(path);
        }
        return toFile(f, path);
    }

    public File[] list(String path) throws FileNotFoundException {
        java.io.File[] files = resolve(path).listFiles();
        if (files == null) {
            return null;
        }
        File[] list = new File[files.length];
        for (int i = 0; i < files.length; i++) {
            list[i] = toFile(files[i], path.length() == 0 ? files[i].getName() : path + "/" + files[i].getName());
        }
        return list;
    }

    public InputStream download(String path) throws FileNotFoundException {
        return new FileInputStream(resolve(path));
    }

    public void mkdir(String path) throws IOException {
        java.io.File dir = resolve(path);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Could not create the folder " + path);
        }
    }

    public void upload(String path, InputStream stream) throws IOException {
        upload(path, stream, false);
    }

    public void upload(String path, InputStream stream, boolean backup) throws IOException {
        java.io.File f = resolve(path);
        f.getParentFile().mkdirs();
        if (backup && f.exists()) {
            Files.copy(f.toPath(), resolve(path + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.copy(stream, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void delete(String path) throws IOException {
        java.io.File f = resolve(path);
        if (!f.exists()) {
            throw new FileNotFoundException(path);
        }
        Files.delete(f.toPath());
    }

    public void restartJvm(String[] jvmArguments) {
        log.info("Restart of the JVM requested for server " + RemoteContext.getServerId());
    }
}
