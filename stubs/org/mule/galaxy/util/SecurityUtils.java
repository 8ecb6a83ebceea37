// Stand-in for the outside registry library's SecurityUtils, which is not served here. Sign-in is
// not rebuilt: the one signed-in user is admin.
package org.mule.galaxy.util;

import org.mule.galaxy.security.User;

public class SecurityUtils {

    private static final User ADMIN = new User("admin");

    public static User getLoggedInUser() {
        return ADMIN;
    }
}
