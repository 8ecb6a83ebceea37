// Stand-in for the outside registry library's User, which is not served here.
package org.mule.galaxy.security;

public class User {

    private final String username;

    public User(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
