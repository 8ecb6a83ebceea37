/*
 * Serves the server group REST collection: listing groups or redirecting to one by name, reading,
 * creating, renaming and deleting groups, and pushing one server profile onto every server in a
 * group. Each handler delegates storage to the ServerManager field and turns domain groups into
 * REST DTOs through the two toDto methods, which also build each group's href. Both managers
 * arrive through setters and must be set before any request is served. Checked failures are mapped
 * to HTTP statuses inside each handler rather than thrown.
 */
package com.garletia.tcat.rest;

import com.garletia.tcat.Server;
import com.garletia.tcat.ServerManager;
import com.garletia.tcat.ServerProfileManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.security.AccessException;

@Path("serverGroups")
public class ServerGroupResource extends AbstractResource {

    /**
     * Source of all group lookups, saves and deletes, and of the server list used when a profile
     * is applied to a group.
     */
    private ServerManager serverManager;

    /**
     * Used only by applyProfile, first to check that the profile exists and then to publish it to
     * each server.
     */
    private ServerProfileManager serverProfileManager;

    @GET
    @Produces("application/json")
    public Response getServerGroups(@Context UriInfo uriInfo, @DefaultValue("") @QueryParam("name") String name, @DefaultValue("false") @QueryParam("redirectToResult") boolean redirectToResult) {
        // With redirectToResult set, the name must match one group; the client gets a 307 to that
        // group's own URI instead of a list, or 404 if the lookup throws NotFoundException.
        if (redirectToResult) {
            try {
                ServerGroup group = serverManager.getServerGroupByName(name);
                URI groupUri = uriInfo.getBaseUriBuilder().path("serverGroups").path(group.getId()).build();
                return Response.temporaryRedirect(groupUri).build();
            } catch (NotFoundException e) {
                return Response.status(404).build();
            }
        }

        List<ServerGroup> list;
        // The name parameter defaults to the empty string, so a length check is enough to choose
        // between a name-filtered list and the full list.
        if (name.length() > 0) {
            list = serverManager.getServerGroups(name, true);
        } else {
            list = serverManager.getServerGroups(true);
        }

        // The DTO list is wrapped in Results, the same envelope type the servers listing returns.
        Results<com.garletia.tcat.rest.dto.ServerGroup> results = new Results<com.garletia.tcat.rest.dto.ServerGroup>(toDto(list, uriInfo));
        return Response.ok(results).build();
    }

    private List<com.garletia.tcat.rest.dto.ServerGroup> toDto(List<ServerGroup> list, UriInfo uriInfo) {
        List<com.garletia.tcat.rest.dto.ServerGroup> dtos = new ArrayList<com.garletia.tcat.rest.dto.ServerGroup>();
        for (ServerGroup g : list) {
            dtos.add(toDto(g, uriInfo));
        }
        return dtos;
    }

    /**
     * The href is the base URI plus serverGroups and the id, so a group with id 5 gets
     * serverGroups/5 under the base URI, the path getServerGroup answers on.
     */
    private com.garletia.tcat.rest.dto.ServerGroup toDto(ServerGroup g, UriInfo uriInfo) {
        com.garletia.tcat.rest.dto.ServerGroup dto = new com.garletia.tcat.rest.dto.ServerGroup();
        dto.setName(g.getName());
        dto.setHref(uriInfo.getBaseUriBuilder().path("serverGroups").path(g.getId()).build().toString());
        dto.setId(g.getId());
        dto.setServerCount(g.getServerCount());
        return dto;
    }

    @GET
    @Produces("application/json")
    @Path("{serverGroupId}")
    public Response getServerGroup(@PathParam("serverGroupId") String serverGroupId, @Context UriInfo uriInfo) {
        // An unknown id surfaces as NotFoundException from the manager and becomes a 404 with a
        // plain-text body.
        try {
            return Response.ok(toDto(serverManager.getServerGroup(serverGroupId), uriInfo)).build();
        } catch (NotFoundException e) {
            return Response.status(404).entity("A server with that ID was not found.").build();
        }
    }

    @DELETE
    @Produces("application/json")
    @Path("{serverGroupId}")
    public Response deleteServerGroup(@PathParam("serverGroupId") String serverGroupId) {
        // No checked exception is caught here, so the response is 200 whenever deleteServerGroup
        // returns normally.
        serverManager.deleteServerGroup(serverGroupId);
        return Response.ok().build();
    }

    @POST
    @Produces("application/json")
    public Response newServerGroup(com.garletia.tcat.rest.dto.ServerGroup newGroup, @Context UriInfo uriInfo) {
        try {
           // isEmpty rejects both a null and a zero-length name with 400 before anything is saved.
           if (StringUtils.isEmpty(newGroup.getName())) {
                return error("A server group name must be specified.", Response.status(400));
           }

           ServerGroup group = new ServerGroup();
           group.setName(newGroup.getName());
           // group.getId() is read only after saveServerGroup returns; the Location header is the
           // request URI, the collection, plus that id.
           serverManager.saveServerGroup(group);
           return Response.created(uriInfo.getRequestUriBuilder().path(group.getId()).build()).entity(toDto(group, uriInfo)).build();
        } catch (DuplicateItemException e) {
            return error("A server group with that name already exists.", Response.status(409));
        } catch (NotFoundException e) {
            return error("Could not find: " + e.getMessage(), Response.status(500));
        }
    }

    @PUT
    @Path("{id}")
    @Produces("application/json")
    @Consumes("application/json")
    public Response renameServerGroup(@PathParam("id") String serverGroupId, com.garletia.tcat.rest.dto.ServerGroup newGroup, @Context UriInfo uriInfo) {
        try {
            // The new name is checked as on create, but a duplicate name comes back as 500, not 409.
            if (StringUtils.isEmpty(newGroup.getName())) {
                return error("A server group name must be specified.", Response.status(400));
            }
            // The stored group is loaded and only its name is changed before saving; an unknown id
            // raises NotFoundException, which this method answers with 500.
            ServerGroup group = serverManager.getServerGroup(serverGroupId);
            group.setName(newGroup.getName());
            serverManager.saveServerGroup(group);
            return Response.ok().entity(toDto(group, uriInfo)).build();
        } catch (DuplicateItemException e) {
            return error("Duplicate: " + e.getMessage(), Response.status(500));
        } catch (NotFoundException e) {
            return error("Could not find: " + e.getMessage(), Response.status(500));
        }
    }

    @POST
    @Path("{id}")
    @Produces("application/json")
    public Response applyProfile(@PathParam("id") String serverGroupId, @FormParam("profile") String serverProfileId) {
        // The profile is fetched only to validate the id and the result is discarded, so a missing
        // profile yields 404 before any server is touched.
        try {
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
            ServerGroup group = serverManager.getServerGroup(serverGroupId);
            if (group == null) {
                return error("No such server group.", Response.status(404));
            }

            // Each server in the group is given the profile id, saved and then sent the profile,
            // one server at a time; if a step throws, servers handled earlier keep the new profile
            // while the response reports the error.
            List<Server> serversInGroup = serverManager.getServersForGroup(serverGroupId, 0, -1, null).getData();
            for (Server s : serversInGroup) {
                s.setProfileId(serverProfileId);
                serverManager.saveServer(s);
                serverProfileManager.publishProfile(serverProfileId, s);
            }
            return Response.ok().build();
        } catch (NotFoundException e) {
            return error("A server group with that ID was not found.", Response.status(404));
        } catch (AccessException e) {
            return error("You do not have permissions to access the server group.", Response.status(401));
        } catch (Exception e) {
            log.error("Error while updating server group " + serverGroupId + ".", e);
            return error("Error while updating server group " + serverGroupId + ": " + e.getMessage(), Response.status(500));
        }
    }

    /**
     * The setters are the only place the two managers are assigned.
     */
    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public void setServerProfileManager(ServerProfileManager serverProfileManager) {
        this.serverProfileManager = serverProfileManager;
    }
}
