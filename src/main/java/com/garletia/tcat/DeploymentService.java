/*
 * Keeps deployments in an in-memory map and pushes their WAR files to servers through a
 * FileService, picking the target server for each agent call by setting RemoteContext on the
 * current thread. Saving a new version, acting on the latest version and deleting all go through
 * apply, which uploads or deletes each application's file on every server of a version and then
 * records the deployment on, or removes it from, each server's record through ServerManager. Every
 * public method is synchronized, so agent transfers run while holding the lock and other calls
 * wait.
 */
package com.garletia.tcat;

import com.garletia.common.agent.file.FileService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.tcat.DeploymentAction.Action;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;

/**
 * Keeps the deployments in memory and puts their applications on their servers as
 * webapps/<context path>.war, through the servers' agents.
 */
public class DeploymentService {

    private final Log log = LogFactory.getLog(getClass());

    /**
     * Keyed by deployment id; a LinkedHashMap keeps first-insertion order even when an entry is
     * replaced, so paging in getDeployments follows the order deployments were first saved.
     */
    private final Map<String, Deployment> deployments = new LinkedHashMap<String, Deployment>();

    private ServerManager serverManager;

    private FileService fileService;

    /**
     * Saves the deployment with its latest version as a new version. Deploying first undeploys the
     * versions that are deployed.
     */
    public synchronized void newDeploymentVersion(Deployment d, boolean deploy) throws DuplicateItemException, RegistryException, PolicyException, NotFoundException, AccessException {
        // A non-null id must name a stored deployment, else getStored throws NotFoundException;
        // the stored object is remembered so the name check below skips it, letting a copy from
        // getDeployment keep its own name.
        Deployment stored = d.getId() == null ? null : getStored(d.getId());
        for (Deployment other : deployments.values()) {
            if (other != stored && StringUtils.equals(other.getName(), d.getName())) {
                throw new DuplicateItemException(d.getName());
            }
        }

        // The caller's latest version becomes the new version; its server names are looked up now,
        // so an unknown server id throws NotFoundException before anything is stored.
        DeploymentVersion dv = d.getLatest();
        List<String> serverNames = new ArrayList<String>();
        for (String serverId : dv.getServerIds()) {
            serverNames.add(serverManager.getServer(serverId).getName());
        }
        dv.setServerNames(serverNames);
        dv.setId(UUID.randomUUID().toString());
        dv.setDate(new Date());

        if (stored == null) {
            d.setId(UUID.randomUUID().toString());
        }
        // Undeploying runs before the new version joins the list, so only older versions are
        // touched; the put then makes the caller's object the stored one.
        if (deploy) {
            undeployAll(d);
        }
        d.getVersions().add(dv);
        deployments.put(d.getId(), d);
        if (deploy) {
            apply(d, dv, Action.DEPLOY);
        }
    }

    private void undeployAll(Deployment d) {
        for (DeploymentVersion v : d.getVersions()) {
            // Versions with DEPLOYED or FAILED status get an UNDEPLOY; versions never acted on
            // have a null status and are skipped.
            if (v.getStatus() != null && v.getStatus() != DeploymentStatus.UNDEPLOYED) {
                apply(d, v, Action.UNDEPLOY);
            }
        }
    }

    /**
     * Deploys or undeploys the version on each of its servers, and records the action and its
     * outcome on the version and the servers.
     */
    private void apply(Deployment d, DeploymentVersion dv, Action action) {
        // REDEPLOY counts as a deploy, so it uploads the files again over the existing ones.
        boolean deploy = action != Action.UNDEPLOY;
        boolean failed = false;
        // Each server is handled in its own try, so a failure on one server is logged and the loop
        // moves to the next; the server record changes only when every application on that server
        // succeeded.
        for (String serverId : dv.getServerIds()) {
            try {
                RemoteContext.setServerId(serverId);
                for (Application a : dv.getApplications()) {
                    // Example: a context path of "/shop" gives webapps/shop.war, while "/", "" or
                    // null gives webapps/ROOT.war; only one leading slash is removed.
                    String contextPath = StringUtils.removeStart(a.getContextPath(), "/");
                    String path = "webapps/" + (StringUtils.isEmpty(contextPath) ? "ROOT" : contextPath) + ".war";
                    if (deploy) {
                        InputStream stream = a.getItem().getStream();
                        try {
                            fileService.upload(path, stream);
                        } finally {
                            stream.close();
                        }
                    } else {
                        try {
                            fileService.delete(path);
                        } catch (FileNotFoundException e) {
                            // already gone
                        }
                    }
                }

                Server server = serverManager.getServer(serverId);
                if (deploy) {
                    server.getDeployments().put(d.getId(), d.getName());
                } else {
                    server.getDeployments().remove(d.getId());
                }
                serverManager.saveServer(server);
            } catch (Exception e) {
                log.error("Could not " + action + " deployment " + d.getName() + " on server " + serverId, e);
                failed = true;
            }
        }
        // The status is FAILED if any server failed, even when the others succeeded; per-server
        // errors are only logged and are not passed on to the caller.
        dv.setLastAction(new DeploymentAction(action));
        dv.setStatus(failed ? DeploymentStatus.FAILED : deploy ? DeploymentStatus.DEPLOYED : DeploymentStatus.UNDEPLOYED);
    }

    /**
     * REDEPLOY deploys the latest version again; UNDEPLOY undeploys it.
     */
    public synchronized void doAction(Action action, String id) throws NotFoundException {
        Deployment d = getStored(id);
        apply(d, d.getLatest(), action);
    }

    public synchronized void deleteDeployment(String id) throws RegistryException, PolicyException, NotFoundException {
        // Undeploy failures are only logged, so the deployment is removed from the map even if its
        // files remain on some servers.
        undeployAll(getStored(id));
        deployments.remove(id);
    }

    public synchronized Results<Deployment> getDeployments(int start, int count) throws RegistryException {
        List<Deployment> all = new ArrayList<Deployment>(deployments.values());
        // The total is the count of all deployments, not of the returned page.
        return new Results<Deployment>(ServerManager.page(all, start, count), all.size());
    }

    /**
     * A copy, which changes nothing until it is saved as a new version.
     */
    public synchronized Deployment getDeployment(String id, boolean withVersions) throws RegistryException, NotFoundException, AccessException {
        return new Deployment(getStored(id));
    }

    public synchronized DeploymentVersion getDeploymentVersion(String versionId) throws NotFoundException {
        for (Deployment d : deployments.values()) {
            for (DeploymentVersion dv : d.getVersions()) {
                // The stored version object itself is returned, not a copy, so changes to it reach
                // the stored state.
                if (dv.getId().equals(versionId)) {
                    return dv;
                }
            }
        }
        throw new NotFoundException(versionId);
    }

    private Deployment getStored(String id) throws NotFoundException {
        // A null or unknown id both end in NotFoundException.
        Deployment d = deployments.get(id);
        if (d == null) {
            throw new NotFoundException(id);
        }
        return d;
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }
}
