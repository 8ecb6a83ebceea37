package com.garletia.tcat.monitoring.api;

/**
 * A server agent's control of its JVM, on the server that RemoteContext names.
 */
public interface SystemService {

    /**
     * Restarts the server's JVM.
     */
    void restartJvm(String[] jvmArguments);
}
