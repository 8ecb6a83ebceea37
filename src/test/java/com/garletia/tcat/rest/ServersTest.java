/*
 * Tests server groups and servers through the REST API: creating, filtering, paging, redirecting
 * to a single match, updating, deleting and unregistering, and the status codes for bad input. All
 * tests share one console, so each uses its own names and agent ports, and filters are picked to
 * match only that test's entries.
 */
package com.garletia.tcat.rest;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Server groups, and registering, listing, updating and unregistering servers.
 */
public class ServersTest extends ConsoleTestBase {

    @Test
    public void groupsAreCreatedListedRenamedAndDeleted() throws Exception {
        Reply created = json("POST", "/serverGroups", map("name", "front"));
        assertEquals(201, created.status);
        String id = (String) created.json().get("id");
        // The Location of a created group is its own resource URL.
        assertEquals(base + "/serverGroups/" + id, created.location);
        createGroup("backend");

        // The name filter matches substrings: "ron" matches front but not backend.
        assertEquals(1, get("/serverGroups?name=ron").data().size());
        assertEquals(base + "/serverGroups/" + id, get("/serverGroups?name=front&redirectToResult=true").location);
        // redirectToResult needs an exact name: "fro" matches front as a substring yet gives 404.
        assertEquals(404, get("/serverGroups?name=fro&redirectToResult=true").status);

        Reply renamed = json("PUT", "/serverGroups/" + id, map("name", "edge"));
        assertEquals(200, renamed.status);
        assertEquals("edge", get("/serverGroups/" + id).json().get("name"));
        // Renaming to a name another group has answers 500 and leaves the name as it was.
        assertEquals(500, json("PUT", "/serverGroups/" + id, map("name", "backend")).status);
        assertEquals("edge", get("/serverGroups/" + id).json().get("name"));

        assertEquals(200, call("DELETE", "/serverGroups/" + id, null, null).status);
        assertEquals(404, get("/serverGroups/" + id).status);
    }

    @Test
    public void serversAreRegisteredAndListed() throws Exception {
        String web = createGroup("web");
        String s1 = registerServer("list-one", "http://localhost:8081/agent", web);
        registerServer("list-two", "http://localhost:8082/agent");

        List<Map<String, Object>> all = get("/servers?name=list-").data();
        assertEquals(2, all.size());
        // "list-one" comes first in the list.
        Map<String, Object> first = all.get(0);
        assertEquals(singletonList("http://localhost:8081"), first.get("hosts"));
        assertEquals("Registered", ((Map<?, ?>) first.get("health")).get("lastStatus"));
        // Each group in the list is shown by name, not only by id.
        assertEquals("web", ((Map<?, ?>) ((List<?>) first.get("groups")).get(0)).get("name"));
        assertEquals(asList(), first.get("deployments"));

        List<Map<String, Object>> inWeb = get("/servers?group=" + web).data();
        assertEquals(1, inWeb.size());
        assertEquals(s1, inWeb.get(0).get("id"));
        assertEquals(1, get("/serverGroups/" + web).json().get("serverCount"));

        // With start=1 and count=1 only the second match is returned, while total still counts
        // both.
        Reply page = get("/servers?name=list-&start=1&count=1");
        assertEquals(1, page.data().size());
        assertEquals(2, page.json().get("total"));
        assertEquals(base + "/servers/" + s1, get("/servers?name=list-one&redirectToResult=true").location);
    }

    @Test
    public void serversAreUpdatedAndUnregistered() throws Exception {
        String app = createGroup("app");
        String id = registerServer("upd", "http://localhost:8091/agent", app);

        json("PUT", "/serverGroups/" + app, map("name", "apps"));
        Map<String, Object> server = get("/servers/" + id).json();
        assertEquals("apps", ((Map<?, ?>) ((List<?>) server.get("groups")).get(0)).get("name"));

        // The whole object as read is sent back with two fields changed.
        server.put("name", "upd2");
        server.put("environmentVariables", map("JAVA_HOME", "/opt/java"));
        Reply updated = json("PUT", "/servers/" + id, server);
        assertEquals(updated.body, 200, updated.status);
        server = get("/servers/" + id).json();
        assertEquals("upd2", server.get("name"));
        assertEquals(map("JAVA_HOME", "/opt/java"), server.get("environmentVariables"));

        // Deleting a group removes it from its servers' groups lists.
        call("DELETE", "/serverGroups/" + app, null, null);
        assertEquals(asList(), get("/servers/" + id).json().get("groups"));

        assertEquals(200, call("DELETE", "/servers/" + id, null, null).status);
        assertEquals(404, get("/servers/" + id).status);
        List<Map<String, Object>> discovered = get("/servers?group=unregistered").data();
        // After unregistering, the server is listed under group "unregistered" with only its name
        // and agent URL.
        assertEquals(asList(map("name", "upd2", "agentUrl", "http://localhost:8091/agent")), discovered);
        // Posting that entry back registers the server again and clears it from the unregistered
        // list.
        assertEquals(201, json("POST", "/servers", discovered.get(0)).status);
        assertTrue(get("/servers?group=unregistered").data().isEmpty());
    }

    @Test
    public void mistakesAreAnswered() throws Exception {
        registerServer("dup", "http://localhost:8071/agent");
        // An empty group name gives 400.
        assertEquals(400, json("POST", "/serverGroups", map("name", "")).status);
        // A taken server name gives 409, as a taken agent URL does two lines below; an agent URL
        // that is not a URL gives 400.
        assertEquals(409, json("POST", "/servers", map("name", "dup", "agentUrl", "http://localhost:8072/agent")).status);
        assertEquals(400, json("POST", "/servers", map("name", "bad", "agentUrl", "not a url")).status);
        assertEquals(409, json("POST", "/servers", map("name", "other", "agentUrl", "http://localhost:8071/agent")).status);
        // An unknown group id at registration gives 500, not 400 or 404.
        assertEquals(500, json("POST", "/servers", map("name", "nogroup", "agentUrl", "http://localhost:8073/agent", "groupIds", asList("nope"))).status);
        assertEquals(404, get("/servers/nope").status);
        assertEquals(404, call("DELETE", "/servers/nope", null, null).status);
        assertEquals(404, get("/servers?group=nope").status);
    }
}
