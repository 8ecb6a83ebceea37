/*
 * Tests a registered server's files, which the API reaches through the server's agent, and checks
 * them against the agent's folder on disk. POST creates files and, with directory=true, folders.
 * GET lists, reads or, with metadata=true, describes. PUT only replaces existing files, and DELETE
 * removes them. Form uploads and edits, including the .bak copy an edit leaves, and the restart
 * call are covered too.
 */
package com.garletia.tcat.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A server's files, through its agent, and restarting it.
 */
public class ServerFilesTest extends ConsoleTestBase {

    private static Reply octets(String method, String path, String content) throws Exception {
        // Sends the content as raw bytes, the form the file endpoints take for a file's whole
        // content.
        return call(method, path, "application/octet-stream", content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void filesAreWrittenListedReadAndDeleted() throws Exception {
        String one = registerServer("files-one", "http://localhost:8181/agent");
        String other = registerServer("files-two", "http://localhost:8182/agent");
        String files = "/servers/" + one + "/files";

        assertEquals(200, octets("POST", files + "/conf/app.properties", "a=1").status);
        // directory=true with an empty body makes a folder, here logs.
        assertEquals(200, octets("POST", files + "/logs?directory=true", "").status);
        assertEquals("a=1", read(new File(agentsDir, one), "conf/app.properties"));

        List<Map<String, Object>> top = get(files).data();
        // The server's top level now holds exactly conf and logs.
        assertEquals(2, top.size());
        Map<String, Object> conf = get(files + "/conf").data().get(0);
        // Listed paths are relative to the server's root, not to the folder that was listed.
        assertEquals("conf/app.properties", conf.get("path"));
        assertEquals(false, conf.get("directory"));
        Map<String, Object> meta = get(files + "/conf/app.properties?metadata=true").json();
        assertEquals("app.properties", meta.get("name"));
        // Size is the byte length: "a=1" is 3 bytes.
        assertEquals(3, meta.get("size"));
        assertEquals("a=1", get(files + "/conf/app.properties").body);
        // Each server has its own folder, so the same path on the other server is 404.
        assertEquals(404, get("/servers/" + other + "/files/conf/app.properties").status);

        assertEquals(200, octets("PUT", files + "/conf/app.properties", "a=2").status);
        assertEquals("a=2", get(files + "/conf/app.properties").body);
        // PUT does not create: a missing file gives 404 and nothing is written.
        assertEquals(404, octets("PUT", files + "/conf/missing.properties", "x").status);
        assertFalse(new File(agentsDir, one + "/conf/missing.properties").exists());

        assertEquals(200, call("DELETE", files + "/conf/app.properties", null, null).status);
        // A second delete of the same file gives 404.
        assertEquals(404, call("DELETE", files + "/conf/app.properties", null, null).status);
        assertEquals(404, get(files + "/conf/app.properties").status);
        assertEquals(404, get(files + "/conf/app.properties?metadata=true").status);
    }

    @Test
    public void formsUploadAndEditFiles() throws Exception {
        String id = registerServer("forms", "http://localhost:8183/agent");
        String files = "/servers/" + id + "/files";

        // The ":upload" suffix takes a multipart file part and writes it to the path before the
        // suffix.
        assertEquals(200, multipart(files + "/bin/setenv.sh:upload", "file", "setenv.sh", "X=1").status);
        assertEquals("X=1", get(files + "/bin/setenv.sh").body);

        // ":edit" takes the plain field "data"; the old content "X=1" is kept as setenv.sh.bak.
        assertEquals(200, multipart(files + "/bin/setenv.sh:edit", "data", null, "X=2").status);
        assertEquals("X=2", get(files + "/bin/setenv.sh").body);
        assertEquals("X=1", read(new File(agentsDir, id), "bin/setenv.sh.bak"));
    }

    @Test
    public void serversAreRestarted() throws Exception {
        String id = registerServer("restart", "http://localhost:8184/agent");
        // Only the status is checked.
        assertEquals(200, call("POST", "/servers/" + id + "/restart", null, null).status);
    }
}
