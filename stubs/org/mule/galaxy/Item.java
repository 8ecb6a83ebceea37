// Stand-in for the outside registry library's Item, which is not served here: a file or folder of
// the registry folder.
package org.mule.galaxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Item {

    private final File root;

    private final File file;

    Item(File root, File file) {
        this.root = root;
        this.file = file;
    }

    /**
     * The rooted, "/"-separated path in the registry.
     */
    public String getPath() {
        String path = root.toURI().relativize(file.toURI()).getPath();
        return "/" + (path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
    }

    public String getName() {
        return file.getName();
    }

    public Item getParent() {
        return file.equals(root) ? null : new Item(root, file.getParentFile());
    }

    /**
     * The items in this folder, or null for a file.
     */
    public List<Item> getChildren() {
        File[] files = file.listFiles();
        if (files == null) {
            return null;
        }
        List<Item> children = new ArrayList<Item>();
        for (File f : files) {
            children.add(new Item(root, f));
        }
        return children;
    }

    public InputStream getStream() throws IOException {
        return new FileInputStream(file);
    }
}
