package com.garletia.tcat.monitoring.api;

/**
 * A server agent's control of its JVM, on the server that RemoteContext names.
 */
public interface SystemService {

    /**
     * Restarts the server's JVM; null keeps its current arguments.
     */
    void restartJvm(String[] jvmArguments);
}
