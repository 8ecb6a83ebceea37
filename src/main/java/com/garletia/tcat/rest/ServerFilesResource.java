/*
 * Exposes the file system of one server over REST through its FileService. It lists directories,
 * reads metadata, downloads, uploads, creates directories, overwrites and deletes files, and also
 * offers two multipart form endpoints. Each successful operation records an activity entry naming
 * the logged-in user and the server. Missing paths become 404, a SecurityException becomes 405,
 * and upload or delete I/O failures become 500, as JSON for the plain endpoints and as text for
 * the form ones.
 */
package com.garletia.tcat.rest;

import com.garletia.common.agent.file.File;
import com.garletia.common.agent.file.FileService;
import com.garletia.tcat.Server;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataParam;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.servlet.ServletContext;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.mule.galaxy.Results;
import org.mule.galaxy.activity.ActivityManager;
import org.mule.galaxy.activity.ActivityManager.EventType;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;

public class ServerFilesResource extends AbstractResource {
    /**
     * All three are fixed at construction; server supplies the name and id used in log and
     * activity messages.
     */
    private final Server server;
    private final FileService fileService;
    private final ActivityManager activityManager;

    public ServerFilesResource(Server server, FileService fileService, ActivityManager activityManager) {
        this.server = server;
        this.fileService = fileService;
        this.activityManager = activityManager;
    }
    
    /**
     * The collection root lists the top-level directory by delegating with an empty path and
     * metadata off.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFiles(@Context ServletContext servletContext) {
        return get("", false, servletContext);
    }
    
    /**
     * The path pattern .* spans slashes, so a/b/c.txt arrives as one path. With metadata=true the
     * file's metadata is returned as JSON. Otherwise the path is first tried as a directory: a
     * non-null listing is returned as JSON Results, and a null one means the path is streamed as
     * an octet-stream file. A null stream, or a FileNotFoundException from any of these service
     * calls, gives 404 with a text message.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM})
    @Path("{path:.*}")
    public Response get(@PathParam(value = "path") String path, 
                        @DefaultValue("false") @QueryParam("metadata") boolean metadata,
                        @Context ServletContext servletContext) {
        try {
            if (metadata) {
                File file = fileService.getFile(path);
                
                logActivity(" read file metadata for file " + path, EventType.INFO, servletContext);
                
                return Response.ok(file).type(MediaType.APPLICATION_JSON).build();
            }

            File[] list = fileService.list(path);
            if (list != null)  {
                Results<File> results = new Results<File>(Arrays.asList(list));
                
                logActivity(" listed files in directory /" + path, EventType.INFO, servletContext);
                return Response.ok(results).type(MediaType.APPLICATION_JSON).build();
            } else {
                InputStream is = fileService.download(path);
                
                if (is == null) {
                    logActivity(" attempted to download non-existent path " + path, EventType.INFO, servletContext);
                    return Response.status(404).entity("That location does not exist.").build();
                }
                
                logActivity(" read file " + path, EventType.INFO, servletContext);
                return Response.ok(is).type(MediaType.APPLICATION_OCTET_STREAM)
                               .build();
            }
        } catch (SecurityException e) {
            return handleSecurityException(e);
        } catch (FileNotFoundException e) {
            return Response.status(404).entity("That location does not exist.").build();
        }
        
    }

    /**
     * POST either creates a directory when directory=true, ignoring the body, or writes the
     * request body to the path.
     */
    @POST
    @Consumes({MediaType.APPLICATION_OCTET_STREAM})
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{path:.*}")
    public Response uploadFile(@PathParam("path") String path, 
                               @DefaultValue("false") @QueryParam("directory") boolean isDirectory, 
                               final InputStream stream,
                               @Context ServletContext servletContext) {
        try {
            if (isDirectory) {
                fileService.mkdir(path);
                
                logActivity(" created directory " + path, EventType.INFO, servletContext);
            } else {
                fileService.upload(path, stream);
                
                logActivity(" wrote file " + path, EventType.INFO, servletContext);
            }
            return Response.ok().build();
        } catch (IOException e) {
            return handleUploadError(path, e);
        } catch (SecurityException e) {
            return handleSecurityException(e);
        }
    }
    
    /**
     * The inner catch must come first: FileNotFoundException is an IOException, so without it a
     * missing file would fall through to handleUploadError and answer 500 instead of 404.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{path:.*}")
    public Response deleteFile(@PathParam("path") String path, 
                               final InputStream stream,
                               @Context ServletContext servletContext) {
        try {
            try {
                fileService.delete(path);
            } catch (FileNotFoundException e) {
                return Response.status(404).build();
            }
            
            logActivity(" deleted file " + path, EventType.INFO, servletContext);
            return Response.ok().build();
        } catch (IOException e) {
            return handleUploadError(path, e);
        } catch (SecurityException e) {
            return handleSecurityException(e);
        }
    }
    
    /**
     * PUT only overwrites. The getFile call checks that the path exists and answers 404 otherwise,
     * which leaves creation to POST.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_OCTET_STREAM})
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{path:.*}")
    public Response putFile(@PathParam("path") String path, 
                            final InputStream stream,
                            @Context ServletContext servletContext) {
        try {
            try {
                fileService.getFile(path);
            } catch (FileNotFoundException e) {
                return Response.status(404).build();
            }
        
            fileService.upload(path, stream);
            
            logActivity(" wrote file " + path, EventType.INFO, servletContext);
            return Response.ok().build();
        } catch (IOException e) {
            return handleUploadError(path, e);
        } catch (SecurityException e) {
            return handleSecurityException(e);
        }
    }
    
    /**
     * Handles a multipart form post to a path ending in :upload and writes the file part to the
     * path before :upload. The reply is the text OK, failures come back as plain text to match the
     * HTML content type, and the activity entry names the server but not the file path.
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    @Path("{path:.*}:upload")
    public Response uploadFileFromForm(@PathParam("path") String path, 
                                       @FormDataParam("file") FormDataBodyPart req) {
        try {
            fileService.upload(path, req.getEntityAs(InputStream.class));

            User currentUser = SecurityUtils.getLoggedInUser();
            activityManager.logActivity("User " + currentUser.getUsername() + " uploaded file " + server.getName() + 
                                        " (ID " + server.getId() + ")", 
                                        EventType.INFO, 
                                        currentUser, 
                                        null);
            
            return Response.ok("OK").build();
        } catch (IOException e) {
            return handleFormUploadError(path, e);
        } catch (SecurityException e) {
            return handleSecurityException(e);
        }        
    }

    /**
     * A denied operation is answered with 405 and the exception's message as the body.
     */
    private Response handleSecurityException(SecurityException e) {
        return Response.status(405).entity(e.getMessage()).build();
    }
    
    /**
     * The :edit variant takes the new content from the form field data and writes its bytes,
     * encoded with the platform default charset, through the three-argument upload. Its activity
     * entry is the same as for :upload.
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    @Path("{path:.*}:edit")
    public Response uploadFileFromForm(@PathParam("path") String path, 
                                       @FormDataParam("data") String data) {
        try {
            InputStream stream = new ByteArrayInputStream(data.getBytes());
            fileService.upload(path, stream, true);

            User currentUser = SecurityUtils.getLoggedInUser();
            activityManager.logActivity("User " + currentUser.getUsername() + " uploaded file " + server.getName() + 
                                        " (ID " + server.getId() + ")", 
                                        EventType.INFO, 
                                        currentUser, 
                                        null);
            
            return Response.ok("OK").build();
        } catch (IOException e) {
            return handleFormUploadError(path, e);
        } catch (SecurityException e) {
            return handleSecurityException(e);
        }        
    }

    /**
     * Logs the failure with its path and returns 500 with a plain-text message; the form endpoints
     * use this.
     */
    private Response handleFormUploadError(String path, Exception e) {
        log.error("Could not upload file '" + path + "' to server" + server.getName(), e);
        return Response.serverError().entity("Could not upload file. " + e.getMessage()).build();
    }

    /**
     * Logs the same way, but the 500 body is the JSON ErrorMessage from error; the non-form
     * endpoints, delete included, use this.
     */
    private Response handleUploadError(String path, Exception e) {
        log.error("Could not upload file '" + path + "' to server" + server.getName(), e);
        return error("Could not upload file. " + e.getMessage(), Response.serverError());
    }
    
    /**
     * The message is appended straight after the username, so each caller starts it with a space.
     * For example, " wrote file a.txt" gives "User admin wrote file a.txt on server S (ID 7) via
     * the REST API".
     */
    private void logActivity(String message, EventType eventType, ServletContext servletContext) {
        User currentUser = SecurityUtils.getLoggedInUser();
        activityManager.logActivity("User " + currentUser.getUsername() + "" + message + " on server " + server.getName() + 
                                    " (ID " + server.getId() + ") via the REST API", 
                                    eventType, 
                                    currentUser, 
                                    null);
    }
}
