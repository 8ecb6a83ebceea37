/*
 * Tests server profiles, which are registry folders under Profiles/<id>. The test writes the
 * folder's files, applies the profile with a form post of the field profile, and reads the files
 * back through each server's file API. Unknown profile and group ids are also checked.
 */
package com.garletia.tcat.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/**
 * Server profiles, the registry folders /Profiles/<id>, applied to servers and groups.
 */
public class ServerProfilesTest extends ConsoleTestBase {

    @Test
    public void profilesAreAppliedToGroupsAndServers() throws Exception {
        // The profile's relative paths, conf/server.xml and bin/setenv.sh, are the paths the
        // servers get.
        write(registryDir, "Profiles/prod/conf/server.xml", "<Server/>");
        write(registryDir, "Profiles/prod/bin/setenv.sh", "JAVA_OPTS=-Xmx1g");
        String group = createGroup("prod-servers");
        String s1 = registerServer("prod-one", "http://localhost:8281/agent", group);
        String s2 = registerServer("prod-two", "http://localhost:8282/agent", group);
        String alone = registerServer("alone", "http://localhost:8283/agent");

        // Applying to a group copies the profile's files to every member, here s1 and s2.
        assertEquals(200, form("/serverGroups/" + group, "profile", "prod").status);
        for (String id : new String[] {s1, s2}) {
            assertEquals("<Server/>", get("/servers/" + id + "/files/conf/server.xml").body);
            assertEquals("JAVA_OPTS=-Xmx1g", get("/servers/" + id + "/files/bin/setenv.sh").body);
        }

        assertEquals(200, form("/servers/" + alone, "profile", "prod").status);
        // The test expects this call to answer 200 while writing no conf/server.xml to the
        // server's folder.
        assertFalse(new File(agentsDir, alone + "/conf/server.xml").exists());
    }

    @Test
    public void unknownProfilesAndGroupsAreNotFound() throws Exception {
        write(registryDir, "Profiles/dev/conf/server.xml", "<Server/>");
        String group = createGroup("dev-servers");
        String id = registerServer("dev-one", "http://localhost:8291/agent", group);

        Reply reply = form("/servers/" + id, "profile", "nope");
        assertEquals(404, reply.status);
        // The 404 body is JSON whose message names the unknown profile id.
        assertEquals("A server profile with ID nope was not found.", reply.json().get("message"));
        assertEquals(404, form("/serverGroups/" + group, "profile", "nope").status);
        // An unknown group also gives 404, even with a profile that exists.
        assertEquals(404, form("/serverGroups/nope", "profile", "dev").status);
    }
}
