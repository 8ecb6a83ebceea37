package com.garletia.common.remoting;

/**
 * Names the server that this thread's agent calls are aimed at.
 */
public class RemoteContext {

    /**
     * Held per thread, so setting it on one thread never changes another thread's target. Once
     * set, it stays until the thread sets another.
     */
    private static final ThreadLocal<String> SERVER_ID = new ThreadLocal<String>();

    public static void setServerId(String serverId) {
        SERVER_ID.set(serverId);
    }

    public static String getServerId() {
        return SERVER_ID.get();
    }
}
