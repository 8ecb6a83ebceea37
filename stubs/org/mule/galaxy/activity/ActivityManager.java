// Stand-in for the outside registry library's ActivityManager, which is not served here: the
// activity log is the application log.
package org.mule.galaxy.activity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.security.User;

public class ActivityManager {

    public enum EventType {
        INFO
    }

    private final Log log = LogFactory.getLog(getClass());

    public void logActivity(String activity, EventType eventType, User user, String itemId) {
        log.info(activity);
    }
}
