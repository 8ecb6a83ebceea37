/*
 * Serves the servers REST collection: paged listing, a listing of discovered but unregistered
 * servers, redirecting to one server by name, and registering a new server from a JSON request.
 * Requests for a single server are routed through getServer, which loads it and builds a
 * ServerResource; that class pulls the managers and services back out of this instance through the
 * getters, so every setter must have run before routing. Domain servers become DTOs through
 * ServerResource.toDto. Checked failures become HTTP statuses, returned by handlers and thrown
 * inside WebApplicationException where no Response can be returned.
 */
package com.garletia.tcat.rest;

import com.garletia.common.agent.file.FileService;
import com.garletia.tcat.DiscoveredServer;
import com.garletia.tcat.Server;
import com.garletia.tcat.ServerManager;
import com.garletia.tcat.ServerProfileManager;
import com.garletia.tcat.monitoring.api.SystemService;
import com.garletia.tcat.rest.dto.ServerRegistrationRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.activity.ActivityManager;
import org.mule.galaxy.ee.common.dto.AlreadyPairedException;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;

@Path("servers")
public class ServersResource extends AbstractResource {

    private ServerManager serverManager;

    /**
     * Not used by this class's handlers; it and the next three fields are kept so ServerResource
     * can read them through the getters.
     */
    private ServerProfileManager serverProfileManager;

    private SystemService systemService;

    private FileService fileService;

    private ActivityManager activityManager;

    @GET
    @Produces("application/json")
    public Response getServers(@QueryParam("group") String serverGroupId, @DefaultValue("0") @QueryParam("start") int start, @DefaultValue("100") @QueryParam("count") int count, @DefaultValue("") @QueryParam("name") String name, @DefaultValue("false") @QueryParam("redirectToResult") boolean redirectToResult, @Context UriInfo uriInfo) {
        try {
            // The group value unregistered returns discovered servers paged by start and count;
            // name and redirectToResult are not consulted on this path.
            if ("unregistered".equals(serverGroupId)) {
                List<DiscoveredServer> discoveredServers = serverManager.getDiscoveredServers(start, count);
                Results<DiscoveredServer> results = new Results<DiscoveredServer>(discoveredServers);
                return Response.ok(results).build();            
            }
            
            // The reply is a 307 to servers plus the found id under the base URI; a
            // NotFoundException from the lookup becomes 404.
            if (redirectToResult) {
                Server server = serverManager.getServerByName(name, true);
                URI serverUri = uriInfo.getBaseUriBuilder().path("servers").path(server.getId()).build();
                return Response.temporaryRedirect(serverUri).build();
            }

            // Otherwise the group, paging and name filter all go to getServersForGroup; with the
            // defaults that means start 0 and count 100.
            Results<Server> results = serverManager.getServersForGroup(serverGroupId, start, count, name);
            return Response.ok(toDtos(results, uriInfo)).build();
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (NotFoundException e) {
            return Response.status(404).entity("A server group with that ID was not found.").build();
        } catch (AccessException e) {
            return Response.status(401).build();
        }
    }

    /**
     * The total reported by getServersForGroup is kept alongside the converted page.
     */
    private Results<com.garletia.tcat.rest.dto.Server> toDtos(Results<Server> servers, UriInfo uriInfo) {
        ArrayList<com.garletia.tcat.rest.dto.Server> dtos = new ArrayList<com.garletia.tcat.rest.dto.Server>();
        for (Server s : servers.getData()) {
            dtos.add(ServerResource.toDto(s, uriInfo));
        }
        return new Results<com.garletia.tcat.rest.dto.Server>(dtos, servers.getTotal());
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response newServer(ServerRegistrationRequest req, @Context UriInfo uriInfo) {
        try {
            // Only null is rejected for the name and agent URL here; other problems come back from
            // register as the exceptions mapped below.
            if (req.getName() == null) {
                return error("A server name must be supplied.", Response.status(400));
            }

            if (req.getAgentUrl() == null) {
                return error("The server agent URL be supplied.", Response.status(400));
            }

            // The group ids are passed on as sent, and the new server's id is appended to the
            // request URI for the Location header.
            Server server = serverManager.register(req.getName(), req.getAgentUrl(), req.getGroupIds());

            return Response.created(uriInfo.getRequestUriBuilder().path(server.getId()).build()).entity(ServerResource.toDto(server, uriInfo)).build();
        } catch (DuplicateItemException e) {
            return error("A server with that name already exists.", Response.status(409));
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (MalformedURLException e) {
            return error("Invalid Agent URL.", Response.status(400));
        } catch (PolicyException e) {
            return error("Policies do not allow adding that server: " + e.getMessage(), Response.status(400));
        } catch (AlreadyPairedException e) {
            return error("That server is already paired.", Response.status(409));
        } catch (PairingException e) {
           return error("Could not pair server: " + e.getMessage(), Response.status(409));
        } catch (IOException e) {
            // IOException is thrown as a WebApplicationException wrapping a 500 response, while
            // the other failures are returned.
            throw new WebApplicationException(error(e.getMessage(), Response.status(500)));
        }
    }

    /**
     * Sub-resource locator: it returns a resource object, not a Response, so failures must be
     * thrown as WebApplicationException carrying the status. Passing this gives the new
     * ServerResource the services set on this instance.
     */
    @Path("{serverId}")
    public ServerResource getServer(@PathParam("serverId") String serverId) {
        try {
            return new ServerResource(serverManager.getServer(serverId), this);
        } catch (RegistryException e) {
            throw new WebApplicationException(createRegistryExceptionResponse(e));
        } catch (NotFoundException e) {
            throw new WebApplicationException(Response.status(404).entity("A server with that ID was not found.").build());
        } catch (AccessException e) {
            throw new WebApplicationException(Response.status(401).entity("You do not have permissions to access that server.").build());
        }
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }


    public void setServerProfileManager(ServerProfileManager serverProfileManager) {
        this.serverProfileManager = serverProfileManager;
    }

    public ServerProfileManager getServerProfileManager() {
        return serverProfileManager;
    }

    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public SystemService getSystemService() {
        return systemService;
    }

    public FileService getFileService() {
        return fileService;
    }

    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }

    public ActivityManager getActivityManager() {
        return activityManager;
    }

    public void setActivityManager(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }
}
