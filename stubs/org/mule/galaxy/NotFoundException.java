// Stand-in for the outside registry library's exception of this name, which is not served here.
package org.mule.galaxy;

public class NotFoundException extends Exception {

    public NotFoundException(String message) {
        super(message);
    }
}
