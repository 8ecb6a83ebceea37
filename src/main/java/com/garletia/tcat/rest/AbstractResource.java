/*
 * Base for the REST resources that turns registry, property and policy exceptions into JSON error
 * responses and gives each subclass a logger named after its concrete class.
 */
package com.garletia.tcat.rest;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.rest.ErrorMessage;

public abstract class AbstractResource {

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Every error body is an ErrorMessage wrapping the text, sent as JSON with whatever status the
     * caller already put on the builder.
     */
    protected Response error(String message, ResponseBuilder builder) {
        return builder.type(MediaType.APPLICATION_JSON).entity(new ErrorMessage(message)).build();
    }

    /**
     * Registry failures are logged and map to 500, while the property and policy failures below
     * map to 400 without logging.
     */
    protected Response createRegistryExceptionResponse(RegistryException e) {
        log.error(e);
        
        return error("An internal error has occurred (" + e.getMessage() + ")", Response.status(Status.INTERNAL_SERVER_ERROR));
    }

    protected Response createPropertyExceptionResponse(PropertyException e) {
        return error(e.getMessage(), Response.status(Status.BAD_REQUEST));
    }

    protected Response createPolicyExceptionResponse(PolicyException e) {
        return error("Policies do not allow adding that resource: " + e.getMessage(), Response.status(Status.BAD_REQUEST));
    }
}
