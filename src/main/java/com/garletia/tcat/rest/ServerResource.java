/*
 * Exposes one registered server as a REST sub-resource: reading it as JSON, unregistering it,
 * updating its name, environment variables and groups, assigning a server profile, restarting its
 * JVM, and handing file requests to ServerFilesResource. The servers collection builds an instance
 * per routed request, passing the server it already loaded and itself as the source of services;
 * the constructor copies those services and stores the server id in RemoteContext before any
 * handler runs. State-changing handlers save through ServerManager and then record an activity
 * entry naming the current user and this server. The static toDto helpers are also used by the
 * collection for listings.
 */
package com.garletia.tcat.rest;

import com.garletia.common.agent.file.FileService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerManager;
import com.garletia.tcat.ServerProfileManager;
import com.garletia.tcat.monitoring.api.SystemService;
import com.garletia.tcat.rest.dto.DeploymentRef;
import com.garletia.tcat.rest.dto.ServerGroupRef;
import com.garletia.tcat.rest.dto.ServerHealth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.activity.ActivityManager;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;

public class ServerResource extends AbstractResource {

    /**
     * The server loaded by the collection for this request; every handler reads or changes this
     * one object.
     */
    private final Server server;

    private final ServerManager serverManager;

    private ServerProfileManager serverProfileManager;

    private final SystemService systemService;

    private FileService fileService;

    private ActivityManager activityManager;

    /**
     * Services are copied from the collection resource at construction, so they are whatever its
     * setters had set when the request was routed.
     */
    public ServerResource(Server server, ServersResource serversResource) {
        this.server = server;
        this.serverManager = serversResource.getServerManager();
        this.serverProfileManager = serversResource.getServerProfileManager();
        this.systemService = serversResource.getSystemService();
        this.fileService = serversResource.getFileService();
        this.activityManager = serversResource.getActivityManager();

        // Runs during construction, so the id is already in RemoteContext when any handler or the
        // files sub-resource is called.
        RemoteContext.setServerId(server.getId());
    }

    @GET
    @Produces("application/json")
    public Response getServer(@Context UriInfo uriInfo) {
        return Response.ok(toDto(server, uriInfo)).build();
    }

    /**
     * Builds the full JSON view with nested health, group refs and deployment refs; the href is
     * the base URI plus servers and the id, so id 7 gives servers/7.
     */
    static com.garletia.tcat.rest.dto.Server toDto(Server s, UriInfo uriInfo) {
        com.garletia.tcat.rest.dto.Server dto = new com.garletia.tcat.rest.dto.Server();
        dto.setEnvironmentVariables(s.getEnvironmentVariables());
        dto.setGroups(toDtos(s.getGroups(), uriInfo));
        dto.setHealth(toDto(s.getHealth()));
        dto.setHosts(s.getHosts());
        dto.setHref(uriInfo.getBaseUriBuilder().path("servers").path(s.getId()).build().toString());
        dto.setId(s.getId());
        dto.setName(s.getName());
        dto.setDeployments(toDtos(s.getDeployments(), uriInfo));
        dto.setType(s.getType());
        return dto;
    }

    /**
     * Copies the health fields one to one, both the raw values and their pretty-string forms.
     */
    private static ServerHealth toDto(org.mule.galaxy.ee.common.dto.ServerHealth health) {
        ServerHealth dto = new ServerHealth();
        dto.setLastChecked(health.getLastChecked());
        dto.setLastSeen(health.getLastSeen());
        dto.setLastStatus(health.getLastStatus());
        dto.setLastCheckedPrettyString(health.getLastCheckedPrettyString());
        dto.setLastSeenPrettyString(health.getLastSeenPrettyString());

        return dto;
    }

    /**
     * Each map entry becomes a deployment ref: the key supplies the id in the deployments href and
     * the value supplies the display name. A null map yields an empty immutable list.
     */
    static List<DeploymentRef> toDtos(Map<String, String> packages, UriInfo uriInfo) {
        if ( packages == null) {
            return Collections.emptyList();
        }

        List<DeploymentRef> dtos = new ArrayList<DeploymentRef>();
        for (Map.Entry<String, String> e : packages.entrySet()) {
            DeploymentRef ref = new DeploymentRef();
            ref.setName(e.getValue());
            ref.setHref(uriInfo.getBaseUriBuilder().path("deployments").path(e.getKey()).build().toString());
            dtos.add(ref);
        }
        return dtos;
    }

    /**
     * Each group becomes a ref with its name and an href under serverGroups by id; a null list
     * yields an empty immutable list.
     */
    static List<ServerGroupRef> toDtos(List<ServerGroup> groups, UriInfo uriInfo) {
        if (groups == null) {
            return Collections.emptyList();
        }

        List<ServerGroupRef> dtos = new ArrayList<ServerGroupRef>();
        for (ServerGroup g : groups) {
            ServerGroupRef ref = new ServerGroupRef();
            ref.setName(g.getName());
            ref.setHref(uriInfo.getBaseUriBuilder().path("serverGroups").path(g.getId()).build().toString());
            dtos.add(ref);
        }
        return dtos;
    }

    @DELETE
    @Produces("application/json")
    public Response unregisterServer( @Context ServletContext servletContext ) {
        try {
            // The activity entry is written only after unregister returns, so a failed unregister
            // leaves no entry.
            serverManager.unregister(server.getId());
            logActivity(" unregistered server ", ActivityManager.EventType.INFO, servletContext);
            return Response.ok().build();
        } catch (RegistryException e) {
            // Registry failures get their response from the inherited
            // createRegistryExceptionResponse.
            return createRegistryExceptionResponse(e);
        } catch (NotFoundException e) {
            return error("A server with that ID was not found.", Response.status(404));
        } catch (AccessException e) {
            return error("You do not have permissions to access that server.", Response.status(401));
        } catch (IOException e) {
            log.error("Error while unregistering server.", e);
            return error("Error while unregistering server: " + e.getMessage(), Response.status(500));
        }
    }

    @PUT
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateServer(com.garletia.tcat.rest.dto.Server newServer, @Context UriInfo uriInfo, @Context ServletContext servletContext) {
        try {
            // Name and environment variables are overwritten with the request's values without any
            // checks.
            server.setName(newServer.getName());
            server.setEnvironmentVariables(newServer.getEnvironmentVariables());

            // The group list is rebuilt from scratch, so the request replaces all memberships, and
            // a request without groups clears them.
            ArrayList<ServerGroup> groups = new ArrayList<ServerGroup>();
            if (newServer.getGroups() != null) {
                for (ServerGroupRef r : newServer.getGroups()) {
                    String groupHref = r.getHref();
                    // The group id is the text after the last slash of the href, so serverGroups/5
                    // gives 5; an href with no slash gives an index of -1 and the whole string
                    // becomes the id.
                    int idx = groupHref.lastIndexOf('/');
                    String groupId = groupHref.substring(idx + 1);
                    groups.add(serverManager.getServerGroup(groupId));
                }
            }
            server.setGroups(groups);

            // The returned DTO is built from the server that saveServer returns, not from the
            // field.
            Server updatedServer = serverManager.saveServer(server);
            logActivity(" updated server ", ActivityManager.EventType.INFO, servletContext);
            return Response.ok().entity(toDto(updatedServer, uriInfo)).build();
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (NotFoundException e) {
            return error("A server with that ID was not found.", Response.status(404));
        } catch (AccessException e) {
            return error("You do not have permissions to access that server.", Response.status(401));
        } catch (Exception e) {
            log.error("Error while updating server.", e);
            return error("Error while updating server: " + e.getMessage(), Response.status(500));
        }
    }

    @POST
    @Produces("application/json")
    public Response applyProfile(@FormParam("profile") String serverProfileId, @Context ServletContext servletContext) {
        try {
            // The profile is looked up only to validate the id, so an unknown profile returns 404
            // before the server is changed.
            serverProfileManager.getServerProfile(serverProfileId);
        } catch (NotFoundException e) {
            return error("A server profile with ID " + serverProfileId + " was not found.", Response.status(404));
        } catch (AccessException e) {
            return error("You do not have permissions to access the server profile.", Response.status(401));
        } catch (Exception e) {
            log.error("Error while accessing server profile " + serverProfileId, e);
            return error("Error while accessing server profile " + serverProfileId + " : " + e.getMessage(), Response.status(500));
        }

        try {
            // Only the profile id is stored on this server and saved; the activity entry names the
            // profile id.
            this.server.setProfileId(serverProfileId);
            serverManager.saveServer(this.server);
            logActivity(" applied server profile " + serverProfileId + " to server ", ActivityManager.EventType.INFO, servletContext);
            return Response.ok().build();
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (NotFoundException e) {
            return error("A server with ID " + this.server.getId() + " was not found.", Response.status(404));
        } catch (AccessException e) {
            return error("You do not have permission to access the server " + this.server.getId(), Response.status(401));
        } catch (Exception e) {
            log.error("Error while updating server " + this.server.getId(), e);
            return error("Error while updating server " + this.server.getId() + ": " + e.getMessage(), Response.status(500));
        }
    }

    /**
     * Sub-resource locator with no HTTP method: requests under files go to a new
     * ServerFilesResource bound to this server and its services.
     */
    @Path("files")
    public ServerFilesResource getFiles() {
        return new ServerFilesResource(server, fileService, activityManager);
    }

    @POST
    @Produces("application/json")
    @Path("restart")
    public Response restartServer( @Context ServletContext servletContext) {
        try {
            // The activity is logged before restartJvm is called; an exception from either call is
            // logged and answered with 500, and only a normal return gives 200.
            logActivity(" restarted server ", ActivityManager.EventType.INFO, servletContext);
            systemService.restartJvm(null);
            return Response.ok().build();
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }


    /**
     * Builds text such as "User admin restarted server web1 (ID 7) via the REST API", which is why
     * each caller's message starts and ends with a space; the logged-in user is also passed as the
     * actor.
     */
    private void logActivity(String message, ActivityManager.EventType eventType, ServletContext servletContext) {
        User currentUser = SecurityUtils.getLoggedInUser();
        activityManager.logActivity("User " + currentUser.getUsername() + message + server.getName() + " (ID " + server.getId() + ") via the REST API", eventType, currentUser, null);
    }
}
