/*
 * Runs the console web app in an embedded Jetty on a loopback port the OS picks, with fresh temp
 * folders for the registry and the agents, and gives its subclasses plain HTTP helpers.
 * startConsole must run before any helper, because it sets base, registryDir and agentsDir. Each
 * helper builds a request and sends it through call, which returns a Reply; registerServer and
 * createGroup also assert a 201. These fields are static and JUnit runs @BeforeClass once per test
 * class, so each subclass gets its own server and folders. The tests within one class share them,
 * which is why they use distinct names and ports.
 */
package com.garletia.tcat.rest;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the web app as "mvn jetty:run" does, on a free port, with empty registry and agents
 * folders, and talks HTTP to it.
 */
public abstract class ConsoleTestBase {

    /**
     * Shared by every helper, both to write request bodies and to parse replies.
     */
    protected static final ObjectMapper JSON = new ObjectMapper();

    protected static File registryDir;

    protected static File agentsDir;

    protected static String base;

    private static Server jetty;

    @BeforeClass
    public static void startConsole() throws Exception {
        // The temp folders start empty, and the system properties are set before jetty.start, so
        // code that reads them at startup, such as LocalAgents with agents.dir, finds these
        // folders and not its defaults.
        registryDir = Files.createTempDirectory("registry").toFile();
        agentsDir = Files.createTempDirectory("agents").toFile();
        System.setProperty("registry.dir", registryDir.getPath());
        System.setProperty("agents.dir", agentsDir.getPath());
        // Port 0 lets the OS choose a free port; the real port can only be read from the connector
        // after start, as the line that builds base does.
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext app = new WebAppContext("src/main/webapp", "/console");
        // The test classpath's loader is asked first, so the web app and the tests load the same
        // classes.
        app.setParentLoaderPriority(true);
        jetty.setHandler(app);
        jetty.start();
        base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/console/api";
    }

    @AfterClass
    public static void stopConsole() throws Exception {
        jetty.stop();
    }

    protected static class Reply {
        public int status;
        public String body;
        public String location;

        @SuppressWarnings("unchecked")
        public Map<String, Object> json() throws IOException {
            // Parses the whole body as a JSON object; a body that is empty or is not an object
            // makes readValue throw.
            return JSON.readValue(body, Map.class);
        }

        @SuppressWarnings("unchecked")
        public List<Map<String, Object>> data() throws IOException {
            // The list held under "data" in the reply; null if that key is missing, and a
            // ClassCastException on use if it holds something other than a list.
            return (List<Map<String, Object>>) json().get("data");
        }
    }

    /**
     * A path that is not a whole URL is taken under the API's base URL.
     */
    protected static Reply call(String method, String path, String type, byte[] body) throws IOException {
        // Any path starting with "http" is used as given, so Location headers and hrefs from
        // earlier replies can be passed straight back.
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so tests of redirectToResult can read the Location header of
        // the redirect itself.
        c.setInstanceFollowRedirects(false);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        }
        Reply reply = new Reply();
        reply.status = c.getResponseCode();
        reply.location = c.getHeaderField("Location");
        // For a status of 400 or above, getInputStream throws, so the body comes from the error
        // stream; that stream may be null, and the body is then the empty string.
        InputStream in = reply.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // read gives -1 at the end of the stream; with a 4096-byte buffer it never returns 0
            // before that, so the test "> 0" ends the loop only at the end.
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        reply.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return reply;
    }

    protected static Reply get(String path) throws IOException {
        return call("GET", path, null, null);
    }

    protected static Reply json(String method, String path, Object body) throws IOException {
        return call(method, path, "application/json", JSON.writeValueAsBytes(body));
    }

    protected static Reply form(String path, String field, String value) throws IOException {
        // Sends one field, with the value written as is and not URL-encoded, so callers pass plain
        // values such as a profile id.
        return call("POST", path, "application/x-www-form-urlencoded", (field + "=" + value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A multipart form post of one part; a file name makes it a file part.
     */
    protected static Reply multipart(String path, String part, String fileName, String content) throws IOException {
        // Uses the fixed boundary "b", so content must not contain "--b". With a file name the
        // part also gets filename and Content-Type: application/octet-stream; without one it is a
        // plain form field.
        String body = "--b\r\nContent-Disposition: form-data; name=\"" + part + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream")
                + "\r\n\r\n" + content + "\r\n--b--\r\n";
        return call("POST", path, "multipart/form-data; boundary=b", body.getBytes(StandardCharsets.UTF_8));
    }

    protected static String registerServer(String name, String agentUrl, String... groupIds) throws IOException {
        // The vararg ids go in as a JSON array, and calling with no ids sends []. The reply body
        // is the assertion message, so a failed registration shows the server's answer.
        Reply reply = json("POST", "/servers", map("name", name, "agentUrl", agentUrl, "groupIds", groupIds));
        assertEquals(reply.body, 201, reply.status);
        return (String) reply.json().get("id");
    }

    protected static String createGroup(String name) throws IOException {
        Reply reply = json("POST", "/serverGroups", map("name", name));
        assertEquals(reply.body, 201, reply.status);
        return (String) reply.json().get("id");
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        // A LinkedHashMap keeps keys in the order given; ServersTest compares against such maps.
        // Odd-length input throws ArrayIndexOutOfBoundsException, and a repeated key keeps its
        // last value.
        Map<String, Object> map = new java.util.LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    protected static void write(File dir, String path, String content) throws IOException {
        File f = new File(dir, path);
        // Parent folders are created first, so a nested path like Applications/hello/1.0.war can
        // be written into an empty folder.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    protected static String read(File dir, String path) throws IOException {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }
}
