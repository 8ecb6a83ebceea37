// Stand-in for the outside registry library's ErrorMessage, which is not served here.
package org.mule.galaxy.rest;

/**
 * The JSON body of an error response.
 */
public class ErrorMessage {

    private final String message;

    public ErrorMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
