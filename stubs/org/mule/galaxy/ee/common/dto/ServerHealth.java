// Stand-in for the outside registry library's ServerHealth, which is not served here.
package org.mule.galaxy.ee.common.dto;

import java.text.DateFormat;
import java.util.Date;

public class ServerHealth {

    private Date lastChecked;

    private Date lastSeen;

    private String lastStatus;

    public Date getLastChecked() {
        return lastChecked;
    }

    public void setLastChecked(Date lastChecked) {
        this.lastChecked = lastChecked;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(String lastStatus) {
        this.lastStatus = lastStatus;
    }

    public String getLastCheckedPrettyString() {
        return pretty(lastChecked);
    }

    public String getLastSeenPrettyString() {
        return pretty(lastSeen);
    }

    private static String pretty(Date date) {
        return date == null ? "Unknown" : DateFormat.getDateTimeInstance().format(date);
    }
}
