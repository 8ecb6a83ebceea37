/*
 * Serves deployments of registry applications to servers as a JSON REST resource, passing the work
 * to a DeploymentService and mapping its checked exceptions to HTTP statuses. Reads go through
 * toPackageDto, which turns a deployment and one of its versions into a DeploymentInfo whose links
 * are built from the request's base URI. Writes go the other way: fromDto parses a posted
 * DeploymentInfo into a new DeploymentVersion, resolving each application href to a registry item
 * and each server href to an id, and the service then stores it as the deployment's latest
 * version. The registry is needed only to resolve application hrefs.
 */
package com.garletia.tcat.rest;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.ok;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CONFLICT;

import com.garletia.tcat.Application;
import com.garletia.tcat.Deployment;
import com.garletia.tcat.DeploymentAction;
import com.garletia.tcat.DeploymentAction.Action;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.DeploymentStatus;
import com.garletia.tcat.DeploymentVersion;
import com.garletia.tcat.rest.dto.DeploymentHistory;
import com.garletia.tcat.rest.dto.DeploymentInfo;
import com.garletia.tcat.rest.dto.ServerRef;
import com.sun.jersey.api.uri.UriComponent;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;

/**
 * Manages actual deployments of applications to servers.
 */

@Path("/deployments")
@Produces(APPLICATION_JSON)
public class DeploymentsResource extends AbstractResource {
    private DeploymentService deploymentService;
    private Registry registry;

    /**
     * Lists one page of deployments, by default the first 100 starting at 0. The result carries
     * the page as summary DTOs plus the service's total count, so clients can page through with
     * start and count.
     */
    @GET
    public Response getDeployments(final @Context UriInfo uriInfo,
                                   @DefaultValue("0") @QueryParam("start") int start,
                                   @DefaultValue("100") @QueryParam("count") int count) {
        try {
            Results<Deployment> results = deploymentService.getDeployments(start, count);
            Results<DeploymentInfo> restResults = new Results<DeploymentInfo>(toSummaryDtos(results.getData(), uriInfo), results.getTotal());
            return ok(restResults).build();
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        }
    }
    
    /**
     * Each summary describes the deployment's latest version and links to the deployment itself
     * rather than to that version.
     */
    private List<DeploymentInfo> toSummaryDtos(List<Deployment> data, UriInfo uriInfo) {
        List<DeploymentInfo> dtos = new ArrayList<DeploymentInfo>();
        for (Deployment d : data) {
            dtos.add(toPackageDto(uriInfo, d, d.getLatest(), false));
        }
        return dtos;
    }

    /**
     * Builds the JSON view of deployment d as seen at version dv. The href is
     * base/deployments/{id}, or base/deployments/{id}/{versionId} when linkToDV is set; for
     * example, id d1 and version v3 give .../deployments/d1/v3. Name, last action and status come
     * from the deployment's latest version even when dv is an older one, while the date,
     * applications and servers come from dv.
     */
    private DeploymentInfo toPackageDto(final UriInfo uriInfo, Deployment d, DeploymentVersion dv, boolean linkToDV) {
        DeploymentInfo p = new DeploymentInfo();
        
        p.setId(d.getId());
        
        UriBuilder deploymentsPath = uriInfo.getBaseUriBuilder().path("deployments");
        if (linkToDV) {
            p.setHref(deploymentsPath.path(d.getId()).path(dv.getId()).build().toString());
        } else {
            p.setHref(deploymentsPath.path(d.getId()).build().toString());
        }
        
        p.setName(d.getName());
        // Any link in this chain may be absent, so the action is set only when all three are
        // present and is otherwise left unset in the DTO.
        if (d.getLatest() != null && d.getLatest().getLastAction() != null && d.getLatest().getLastAction().getAction() != null) {
            p.setAction(d.getLatest().getLastAction().getAction().toString());
        }
        DeploymentStatus status = d.getLatest().getStatus();
        if (status != null) {
            p.setStatus(status.toString());
        }
        p.setLastModified(dv.getDate());
        
        if (dv.getApplications() != null) {
            for (Application ref : dv.getApplications()) {
                Item item = ref.getItem();
                // Each application links to base/registry followed by its item's path, and carries
                // its context path and the name of the item's parent.
                p.addApplication(new com.garletia.tcat.rest.dto.Application(uriInfo.getBaseUriBuilder().path("registry").path(item.getPath()).build().toString(), ref.getContextPath(), item.getParent().getName()));
            }
        }
        
        if (dv.getServerIds() != null) {
            // Server ids and names are parallel lists, so the name at index i belongs to the id at
            // index i and the names list must be at least as long as the ids list.
            for (int i = 0; i < dv.getServerIds().size(); i++) {
                String serverUrl = uriInfo.getBaseUriBuilder().path("servers").path(dv.getServerIds().get(i)).build().toString();
                p.addServer(new ServerRef(dv.getServerNames().get(i), serverUrl));
            }
        }
        
        return p;
    }
    
    /**
     * Creates a deployment whose first version is parsed from the request body; the deploy query
     * parameter, true by default, is passed to the service as its deploy-on-save flag. On success
     * the reply is 201 with a Location of the request URI plus the deployment's id. A bad
     * application or server href stops the request inside fromDto with a WebApplicationException,
     * which JAX-RS turns into the 400 response it carries.
     */
    @POST
    public Response newPackage(final @Context UriInfo uriInfo, final DeploymentInfo req, 
                               @QueryParam("deploy") @DefaultValue("true") boolean deployOnSave) {
        Deployment dep  = new Deployment();
        dep.setName(req.getName());
        DeploymentVersion dv = fromDto(req, uriInfo);
        dep.setLatest(dv);
        
        try {
            deploymentService.newDeploymentVersion(dep, deployOnSave);
            return Response.created(uriInfo.getRequestUriBuilder().path(dep.getId()).build()).build();
        } catch (DuplicateItemException e) {
            // A name clash maps to 409 rather than to the generic registry error.
            return error("A deployment with that name already exists.", Response.status(CONFLICT));                    
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (PolicyException e) {
            return createPolicyExceptionResponse(e);
        } catch (org.mule.galaxy.NotFoundException e) {
            return error("Malformed id or object no longer exists: " + e.getMessage(), Response.status(BAD_REQUEST));
        } catch (AccessException e) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
    }

    /**
     * Deletes the whole deployment and answers 200 with no body. An unknown id is reported as 400,
     * not 404, and a SecurityException as 405 with its message as the body.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{deploymentId}")
    public Response deleteDeployment(final @Context UriInfo uriInfo, @PathParam("deploymentId") String deploymentId) {
        try {
            deploymentService.deleteDeployment(deploymentId);
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (PolicyException e) {
            return createPolicyExceptionResponse(e);
        } catch (org.mule.galaxy.NotFoundException e) {
            return error("Malformed id, or object no longer exists: " + e.getMessage(), Response.status(BAD_REQUEST));
        } catch (SecurityException e) {
            return handleSecurityException(e);
        }
        return Response.ok().build();
    }

    /**
     * Builds a new, unsaved version from the DTO. When applications or servers are omitted, the
     * version gets empty lists rather than being left null. Only server ids are taken from the
     * hrefs, and names are not filled in here.
     */
    private DeploymentVersion fromDto(DeploymentInfo req, UriInfo uriInfo) {
        DeploymentVersion dv = new DeploymentVersion();
        if (req.getApplications() != null) {
            for (com.garletia.tcat.rest.dto.Application a : req.getApplications()) {
                fromDto(a, dv, uriInfo);
            }
        } else {
            dv.setApplications(new ArrayList<Application>());
        }
        if (req.getServers() != null) {
            for (ServerRef ref : req.getServers()) {
                String href = ref.getHref();
                // The server id is whatever follows the last slash, so .../servers/abc gives abc;
                // an href without any slash is rejected with 400 before it is parsed.
                if (href == null || !href.contains("/")) {
                    throw new WebApplicationException(error("Server href is invalid.", Response.status(BAD_REQUEST)));
                }
                int idx = href.lastIndexOf('/');
                String serverId = href.substring(idx+1);
                dv.addServerId(serverId);
            }
        } else {
            dv.setServerIds(new ArrayList<String>());
            dv.setServerNames(new ArrayList<String>());
        }
        return dv;
    }

    private void fromDto(com.garletia.tcat.rest.dto.Application a,
                         DeploymentVersion dv, UriInfo uriInfo) {
        String path = uriInfo.getBaseUri().toString();
        
        String appHref = a.getHref();
        try {
            // Normalizing first collapses . and .. segments, so the prefix checks below see the
            // same path that is later resolved.
            appHref = new URI(appHref).normalize().toString();
        } catch (URISyntaxException e) {
            log.error("Could not parse application URL " + appHref + ". " + e.getMessage());
            throw new WebApplicationException(error("Invalid application URL: " + appHref, Response.status(BAD_REQUEST)));
        }
        
        // The href must be absolute and start with this server's base URI, so hrefs with another
        // host or base are rejected.
        if (!appHref.startsWith(path)) {
            throw new WebApplicationException(error("Invalid Application URL: " + appHref, Response.status(BAD_REQUEST)));
        }
        
        String appPath = appHref.substring(path.length());
        
        // This check relies on the base URI ending in a slash; the remainder must then begin with
        // registry/ or the href is refused.
        if (!appPath.startsWith("registry/")) {
            throw new WebApplicationException(error("Invalid Application URL: " + appHref, Response.status(BAD_REQUEST)));
        }
        
        // Percent-escapes in the item path are decoded and a leading slash is added to form the
        // absolute path passed to getItemByPath.
        appPath = "/" + UriComponent.decode(appPath.substring("registry/".length()), UriComponent.Type.PATH);
        
        try {
            Item item = registry.getItemByPath(appPath);
            dv.addApplication(new Application(item, a.getContextPath()));
            
        } catch (org.mule.galaxy.NotFoundException e) {
            throw new WebApplicationException(error("Application was not found: " + appHref, Response.status(BAD_REQUEST)));
        } catch (RegistryException e) {
            throw new WebApplicationException(createRegistryExceptionResponse(e));    
        } catch (AccessException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).build());
        }
        
    }

    /**
     * Returns the deployment as seen at its latest version; an unknown id is answered with 400.
     */
    @GET
    @Path("{deploymentId}")
    public Response getPackage(final @Context UriInfo uriInfo, final @PathParam("deploymentId") String deploymentId) {
        try {
            Deployment d = deploymentService.getDeployment(deploymentId, true);
            return ok(toPackageDto(uriInfo, d, d.getLatest(), false)).build();
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (org.mule.galaxy.NotFoundException e) {
            return error("The specified deployment could not be found: " + e.getMessage(), Response.status(BAD_REQUEST));
        } catch (AccessException e) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
    }

    /**
     * Replaces the deployment's name and latest version with a whole new version built from the
     * body, not a patch, and by default deploys it. The flag here is the deployOnSave query
     * parameter, while creation uses deploy.
     */
    @PUT
    @Path("{deploymentId}")
    @Consumes(APPLICATION_JSON)
    public Response updatePackage(@PathParam("deploymentId") String deploymentId,
                                  final DeploymentInfo deploymentInfo,
                                  @DefaultValue("true") @QueryParam("deployOnSave") boolean deployOnSave,
                                  final @Context UriInfo uriInfo) {
        try {
            Deployment d = deploymentService.getDeployment(deploymentId, false);
            d.setName(deploymentInfo.getName());
            
            DeploymentVersion dv = fromDto(deploymentInfo, uriInfo);
            
            d.setLatest(dv);
            deploymentService.newDeploymentVersion(d, deployOnSave);
            return ok().build();
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (org.mule.galaxy.NotFoundException e) {
            return error("The specified deployment could not be found: " + e.getMessage(), Response.status(BAD_REQUEST));
        } catch (AccessException e) {
            return Response.status(Status.UNAUTHORIZED).build();
        } catch (DuplicateItemException e) {
            return error("A deployment with that name already exists.", Response.status(CONFLICT));
        } catch (PolicyException e) {
            return createPolicyExceptionResponse(e);
        }
        
    }

    @POST
    @Path("{deploymentId}/redeploy")
    public Response redeploy(final @Context UriInfo uriInfo, final @PathParam("deploymentId") String deploymentId) {
        return doAction(deploymentId, DeploymentAction.Action.REDEPLOY);
    }

    @POST
    @Path("{deploymentId}/undeploy")
    public Response undeploy(final @Context UriInfo uriInfo, final @PathParam("deploymentId") String deploymentId) {
        return doAction(deploymentId, DeploymentAction.Action.UNDEPLOY);
    }

    /**
     * Runs the action through the service and answers 200. Only a missing deployment is mapped
     * here, to 400; anything unchecked propagates to the JAX-RS runtime.
     */
    private Response doAction(String deploymentId, Action action) {
        try {
            deploymentService.doAction(action, deploymentId);
        } catch (org.mule.galaxy.NotFoundException e) {
            return error("The specified deployment could not be found: " + e.getMessage(), Response.status(BAD_REQUEST));
        }
        
        return ok().build();
    }

    /**
     * Returns one specific version, with an href pointing at that version. The version is looked
     * up by its own id alone, and deploymentId only selects the deployment whose name, action and
     * status appear in the DTO.
     */
    @GET
    @Path("{deploymentId}/{deploymentVersionId}")
    public Response getPackageVersion(final @Context UriInfo uriInfo, 
                                      final @PathParam("deploymentId") String deploymentId,
                                      final @PathParam("deploymentVersionId") String deploymentVersionId) {
        try {
            Deployment d = deploymentService.getDeployment(deploymentId, false);
            DeploymentVersion dv = deploymentService.getDeploymentVersion(deploymentVersionId);
            
            return ok(toPackageDto(uriInfo, d, dv, true)).build();
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (org.mule.galaxy.NotFoundException e) {
            return error("The specified deployment could not be found: " + e.getMessage(), Response.status(BAD_REQUEST));
        } catch (AccessException e) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
    }

    /**
     * Lists links rather than bodies: first the latest version's href, then one href per entry in
     * the deployment's versions, each built by getHref.
     */
    @GET
    @Path("{deploymentId}/history")
    public Response getPackageHistory(final @Context UriInfo uriInfo, final @PathParam("deploymentId") String deploymentId) {
        try {
            DeploymentHistory deploymentHistory = new DeploymentHistory();
            Deployment d = deploymentService.getDeployment(deploymentId, true);
            
            deploymentHistory.setLatestVersion(getHref(deploymentId, d.getLatest(), uriInfo));
            
            for (DeploymentVersion dv : d.getVersions()) {
                deploymentHistory.addVersion(getHref(deploymentId, dv, uriInfo));
            }
            
            return ok(deploymentHistory).build();
        } catch (RegistryException e) {
            return createRegistryExceptionResponse(e);
        } catch (org.mule.galaxy.NotFoundException e) {
            return error("The specified deployment could not be found: " + e.getMessage(), Response.status(BAD_REQUEST));
        } catch (AccessException e) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
    }

    /**
     * Uses the id from the request path, giving base/deployments/{deploymentId}/{versionId}.
     */
    private String getHref(String deploymentId, DeploymentVersion dv, UriInfo uriInfo) {
        return uriInfo.getBaseUriBuilder().path("deployments").path(deploymentId).path(dv.getId()).build().toString();
    }

    /**
     * A SecurityException is answered with 405 and its message as a plain body, not the JSON
     * ErrorMessage used elsewhere.
     */
    private Response handleSecurityException(SecurityException e) {
        return Response.status(405).entity(e.getMessage()).build();
    }
    
    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }
    
    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

}
