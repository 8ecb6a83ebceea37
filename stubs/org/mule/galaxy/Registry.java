// Stand-in for the outside registry library's Registry, which is not served here: the registry is
// a folder, named by the system property registry.dir (default target/registry).
package org.mule.galaxy;

import java.io.File;

import org.mule.galaxy.security.AccessException;

public class Registry {

    private final File root = new File(System.getProperty("registry.dir", "target/registry"));

    /**
     * The item for a rooted, "/"-separated path such as "/Applications/hello/1.0.war".
     */
    public Item getItemByPath(String path) throws RegistryException, NotFoundException, AccessException {
        File file = new File(root, path);
        if (!file.exists()) {
            throw new NotFoundException(path);
        }
        return new Item(root, file);
    }
}
