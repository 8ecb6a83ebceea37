/*
 * Finds a profile folder in the registry by id and uploads every file below it to one server,
 * recursing through subfolders and cutting off the folder's own path so each file keeps its path
 * relative to the profile.
 */
package com.garletia.tcat;

import com.garletia.common.agent.file.FileService;
import com.garletia.common.remoting.RemoteContext;

import java.io.IOException;
import java.io.InputStream;

import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.security.AccessException;

/**
 * A server profile is the registry folder /Profiles/<id>; publishing it copies its files to a
 * server at the same relative paths.
 */
public class ServerProfileManager {

    private Registry registry;

    private FileService fileService;

    public Item getServerProfile(String id) throws RegistryException, NotFoundException, AccessException {
        return registry.getItemByPath("/Profiles/" + id);
    }

    public void publishProfile(String id, Server server) throws RegistryException, NotFoundException, AccessException, IOException {
        Item profile = getServerProfile(id);
        // Set once on this thread before the recursion, so every upload in publish goes to this
        // server.
        RemoteContext.setServerId(server.getId());
        // Example: for a profile at /Profiles/p1 (length 12), a prefix length of 13 turns
        // /Profiles/p1/conf/server.xml into conf/server.xml.
        publish(profile.getPath().length() + 1, profile);
    }

    private void publish(int prefixLength, Item folder) throws IOException {
        for (Item item : folder.getChildren()) {
            // An item with a non-null child list is treated as a folder; a failed upload stops the
            // walk, and files sent before it stay on the server.
            if (item.getChildren() != null) {
                publish(prefixLength, item);
            } else {
                InputStream stream = item.getStream();
                try {
                    fileService.upload(item.getPath().substring(prefixLength), stream);
                } finally {
                    stream.close();
                }
            }
        }
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }
}
