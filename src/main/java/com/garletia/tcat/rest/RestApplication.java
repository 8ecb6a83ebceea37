/*
 * Builds the whole service graph once in the constructor and returns the three resources as JAX-RS
 * singletons, so each resource object serves all requests. One Registry, one LocalAgents and one
 * ServerManager are shared: the LocalAgents object serves as both FileService and SystemService,
 * and the deployment service, profile manager and resources all see the same in-memory servers and
 * groups.
 */
package com.garletia.tcat.rest;

import com.garletia.common.agent.LocalAgents;
import com.garletia.tcat.DeploymentService;
import com.garletia.tcat.ServerManager;
import com.garletia.tcat.ServerProfileManager;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.mule.galaxy.Registry;
import org.mule.galaxy.activity.ActivityManager;

/**
 * Creates the services and hands them to the root resources.
 */
public class RestApplication extends Application {

    /**
     * Filled in the constructor and returned as is by getSingletons.
     */
    private final Set<Object> singletons = new HashSet<Object>();

    public RestApplication() {
        Registry registry = new Registry();
        LocalAgents agents = new LocalAgents();

        // A single ServerManager is shared, so the server records that deployments write are the
        // ones the server and group resources list.
        ServerManager serverManager = new ServerManager();

        ServerProfileManager serverProfileManager = new ServerProfileManager();
        serverProfileManager.setRegistry(registry);
        serverProfileManager.setFileService(agents);

        DeploymentService deploymentService = new DeploymentService();
        deploymentService.setServerManager(serverManager);
        deploymentService.setFileService(agents);

        DeploymentsResource deploymentsResource = new DeploymentsResource();
        deploymentsResource.setDeploymentService(deploymentService);
        deploymentsResource.setRegistry(registry);

        ServersResource serversResource = new ServersResource();
        serversResource.setServerManager(serverManager);
        serversResource.setServerProfileManager(serverProfileManager);
        serversResource.setSystemService(agents);
        serversResource.setFileService(agents);
        serversResource.setActivityManager(new ActivityManager());

        ServerGroupResource serverGroupResource = new ServerGroupResource();
        serverGroupResource.setServerManager(serverManager);
        serverGroupResource.setServerProfileManager(serverProfileManager);

        singletons.add(deploymentsResource);
        singletons.add(serversResource);
        singletons.add(serverGroupResource);
    }

    @Override
    public Set<Object> getSingletons() {
        return singletons;
    }
}
