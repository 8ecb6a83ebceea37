// Stand-in for the outside registry library's exception of this name, which is not served here.
package org.mule.galaxy;

public class PropertyException extends Exception {
}
