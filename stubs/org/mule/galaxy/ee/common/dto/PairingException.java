// Stand-in for the outside registry library's exception of this name, which is not served here.
package org.mule.galaxy.ee.common.dto;

public class PairingException extends Exception {

    public PairingException(String message) {
        super(message);
    }
}
