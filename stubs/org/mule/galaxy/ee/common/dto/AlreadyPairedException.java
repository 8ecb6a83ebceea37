// Stand-in for the outside registry library's exception of this name, which is not served here.
package org.mule.galaxy.ee.common.dto;

/**
 * The agent is already paired with (registered to) a server.
 */
public class AlreadyPairedException extends PairingException {

    public AlreadyPairedException(String message) {
        super(message);
    }
}
