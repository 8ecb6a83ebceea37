/*
 * Tests deployments through the REST API. Each test registers its own servers and sends a JSON
 * deployment that links to registry wars and to servers by absolute href. It then checks the
 * result in two places: the war files in each server's agent folder, and the deployment, server
 * and history resources. Context path decides the war name: "/hello" gives hello.war and "/" gives
 * ROOT.war. The tests also cover the action and status fields, version history on update,
 * undeploy, redeploy and delete, saving without deploying, and the status codes for bad input.
 */
package com.garletia.tcat.rest;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deployments of registry applications to servers, and their versions.
 */
public class DeploymentsTest extends ConsoleTestBase {

    @BeforeClass
    public static void fillRegistry() throws Exception {
        write(registryDir, "Applications/hello/1.0.war", "hello 1.0");
        write(registryDir, "Applications/shop/2.0.war", "shop 2.0");
    }

    private static Map<String, Object> app(String path, String contextPath) {
        // Application hrefs must be absolute and lie under base + "/registry/Applications/";
        // mistakesAreAnswered shows that other hosts or other API paths give 400.
        return map("href", base + "/registry/Applications/" + path, "contextPath", contextPath);
    }

    private static Map<String, Object> deployment(String name, List<?> apps, String... serverIds) {
        List<Object> servers = new ArrayList<Object>();
        for (String id : serverIds) {
            // Servers are referenced only by href, built from the id that registration returned.
            servers.add(map("href", base + "/servers/" + id));
        }
        return map("name", name, "applications", apps, "servers", servers);
    }

    private static boolean deployed(String serverId, String war) {
        // Looks at the stub agent's folder directly, not through the API.
        return new File(agentsDir, serverId + "/webapps/" + war).exists();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> names(Map<String, Object> json, String list) {
        List<Object> names = new ArrayList<Object>();
        // Throws a NullPointerException if the list key is absent; callers pass "applications",
        // "servers" or "deployments".
        for (Map<String, Object> m : (List<Map<String, Object>>) json.get(list)) {
            names.add(m.get("name"));
        }
        return names;
    }

    @Test
    public void deploymentsAreCreatedAndRead() throws Exception {
        String s1 = registerServer("site-one", "http://localhost:8381/agent");
        String s2 = registerServer("site-two", "http://localhost:8382/agent");

        Reply created = json("POST", "/deployments", deployment("site", asList(app("hello/1.0.war", "/hello"), app("shop/2.0.war", "/shop")), s1, s2));
        assertEquals(created.body, 201, created.status);
        for (String id : new String[] {s1, s2}) {
            // Each server gets every war, named after its context path, with the registry file's
            // content copied as is.
            assertEquals("hello 1.0", read(new File(agentsDir, id), "webapps/hello.war"));
            assertEquals("shop 2.0", read(new File(agentsDir, id), "webapps/shop.war"));
            assertEquals(singletonList("site"), names(get("/servers/" + id).json(), "deployments"));
        }

        Map<String, Object> site = get(created.location).json();
        // A first deploy is recorded with action DEPLOY and status DEPLOYED.
        assertEquals("DEPLOY", site.get("action"));
        assertEquals("DEPLOYED", site.get("status"));
        assertEquals(asList("hello", "shop"), names(site, "applications"));
        // Names come back in the order the request gave them.
        assertEquals(asList("site-one", "site-two"), names(site, "servers"));

        boolean listed = false;
        for (Map<String, Object> d : get("/deployments").data()) {
            // The list holds every deployment made so far in this class, so the test only asks
            // that the new one is among them.
            listed |= d.get("href").equals(created.location);
        }
        assertTrue(listed);
    }

    @Test
    public void deploymentsGetNewVersionsWithHistory() throws Exception {
        String s1 = registerServer("ver-one", "http://localhost:8391/agent");
        String s2 = registerServer("ver-two", "http://localhost:8392/agent");
        String href = json("POST", "/deployments", deployment("ver", asList(app("hello/1.0.war", "/hello"), app("shop/2.0.war", "/")), s1, s2)).location;
        // Context path "/" maps to ROOT.war.
        assertTrue(deployed(s2, "ROOT.war"));

        // The PUT drops hello and server s2. After it, s1 holds only shop.war, s2's webapps folder
        // is empty, and s2 no longer lists the deployment.
        assertEquals(200, json("PUT", href, deployment("ver", asList(app("shop/2.0.war", "/shop")), s1)).status);
        assertEquals(asList("shop.war"), asList(new File(agentsDir, s1 + "/webapps").list()));
        assertEquals(0, new File(agentsDir, s2 + "/webapps").list().length);
        assertTrue(get("/servers/" + s2).json().get("deployments").equals(asList()));

        Map<String, Object> history = get(href + "/history").json();
        List<?> versions = (List<?>) history.get("versions");
        // Create and update make two versions, and latestVersion is the href of the second.
        assertEquals(2, versions.size());
        assertEquals(versions.get(1), history.get("latestVersion"));
        // The first version still shows both applications and both servers, so updating adds a
        // version rather than overwriting the first.
        Map<String, Object> first = get((String) versions.get(0)).json();
        assertEquals(asList("hello", "shop"), names(first, "applications"));
        assertEquals(asList("ver-one", "ver-two"), names(first, "servers"));
        assertEquals(asList("ver-one"), names(get((String) versions.get(1)).json(), "servers"));
    }

    @Test
    public void deploymentsAreUndeployedRedeployedAndDeleted() throws Exception {
        String id = registerServer("act", "http://localhost:8393/agent");
        String href = json("POST", "/deployments", deployment("act", asList(app("hello/1.0.war", "/hello")), id)).location;

        // Undeploy removes the war and the server's link but keeps the deployment, now with status
        // UNDEPLOYED.
        assertEquals(200, call("POST", href + "/undeploy", null, null).status);
        assertFalse(deployed(id, "hello.war"));
        assertEquals(asList(), get("/servers/" + id).json().get("deployments"));
        assertEquals("UNDEPLOYED", get(href).json().get("status"));

        assertEquals(200, call("POST", href + "/redeploy", null, null).status);
        assertTrue(deployed(id, "hello.war"));
        Map<String, Object> act = get(href).json();
        // After a redeploy, action becomes REDEPLOY and status is DEPLOYED again.
        assertEquals("REDEPLOY", act.get("action"));
        assertEquals("DEPLOYED", act.get("status"));

        assertEquals(200, call("DELETE", href, null, null).status);
        assertFalse(deployed(id, "hello.war"));
        assertEquals(asList(), get("/servers/" + id).json().get("deployments"));
        // A deleted deployment answers 400 here, not 404, both on GET and on redeploy.
        assertEquals(400, get(href).status);
        assertEquals(400, call("POST", href + "/redeploy", null, null).status);
    }

    @Test
    public void deploymentsAreSavedWithoutDeploying() throws Exception {
        String id = registerServer("saved", "http://localhost:8394/agent");
        // With deploy=false the deployment is stored but nothing is copied and no status is set.
        Reply saved = json("POST", "/deployments?deploy=false", deployment("saved", asList(app("hello/1.0.war", "/hello")), id));
        assertEquals(201, saved.status);
        assertFalse(deployed(id, "hello.war"));
        assertEquals(null, get(saved.location).json().get("status"));
    }

    @Test
    public void mistakesAreAnswered() throws Exception {
        String id = registerServer("bad", "http://localhost:8395/agent");
        List<?> hello = asList(app("hello/1.0.war", "/hello"));
        assertEquals(201, json("POST", "/deployments", deployment("taken", hello, id)).status);
        // The second POST with the same name gets 409.
        assertEquals(409, json("POST", "/deployments", deployment("taken", hello, id)).status);

        List<?> outside = asList(map("href", "http://elsewhere/registry/Applications/hello/1.0.war", "contextPath", "/x"));
        assertEquals(400, json("POST", "/deployments", deployment("outside", outside, id)).status);
        List<?> notRegistry = asList(map("href", base + "/servers/hello.war", "contextPath", "/x"));
        assertEquals(400, json("POST", "/deployments", deployment("notRegistry", notRegistry, id)).status);
        assertEquals(400, json("POST", "/deployments", deployment("missing", asList(app("none/1.0.war", "/x")), id)).status);
        // This body has no applications and a server href of just "x"; the test expects 400.
        assertEquals(400, json("POST", "/deployments", map("name", "noSlash", "servers", asList(map("href", "x")))).status);
        assertEquals(400, json("POST", "/deployments", deployment("unknown", hello, "nope")).status);
        // An unknown deployment id answers 400.
        assertEquals(400, get("/deployments/nope").status);
    }
}
