/*
 * Serializable holder for one server's health snapshot: two timestamps, a status, and display text
 * for each timestamp. Setters store values unchecked, so the display strings never follow the
 * dates and must be set on their own.
 */
package com.garletia.tcat.rest.dto;

import java.io.Serializable;
import java.util.Date;

public class ServerHealth implements Serializable {
  /**
   * Starting value of all three string fields, so unset text reads as this marker instead of null.
   */
  public static final String UNKNOWN = "Unknown";

  /**
   * Both dates start null, unlike the strings.
   */
  private Date lastChecked;
  private Date lastSeen;
  private String lastStatus = UNKNOWN;
  private String lastCheckedPrettyString = UNKNOWN;
  private String lastSeenPrettyString = UNKNOWN;

  public ServerHealth() {
  }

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
    return lastCheckedPrettyString;
  }

  public void setLastCheckedPrettyString(String lastCheckedPrettyString) {
    this.lastCheckedPrettyString = lastCheckedPrettyString;
  }

  public String getLastSeenPrettyString() {
    return lastSeenPrettyString;
  }

  public void setLastSeenPrettyString(String lastSeenPrettyString) {
    this.lastSeenPrettyString = lastSeenPrettyString;
  }
}
