/*
 * Holds registered servers, server groups and discovered agents in three in-memory collections,
 * with every public method synchronized on the instance. Stored servers are never handed out:
 * getters return Server copies, and saveServer stores a fresh copy whose groups are swapped for
 * the stored group objects, so membership tests and group renames work on those same objects.
 * Registering moves an agent out of the discovered list and unregistering moves it back; deleting
 * a group removes it from every stored server.
 */
package com.garletia.tcat;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.AlreadyPairedException;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.security.AccessException;

/**
 * Keeps the registered servers, the server groups and the discovered agents in memory. Callers get
 * copies, which change nothing until they are saved.
 */
public class ServerManager {

    /**
     * Keyed by server id with insertion order kept, so listings and name lookups run in
     * registration order.
     */
    private final Map<String, Server> servers = new LinkedHashMap<String, Server>();

    private final Map<String, ServerGroup> groups = new LinkedHashMap<String, ServerGroup>();

    private final List<DiscoveredServer> discoveredServers = new ArrayList<DiscoveredServer>();

    public synchronized Server register(String name, String agentUrl, List<String> groupIds) throws DuplicateItemException, RegistryException, PolicyException, PairingException, IOException {
        // Parsing first means a malformed agent URL throws MalformedURLException, an IOException,
        // before any check or change.
        URL url = new URL(agentUrl);
        // One pass checks both rules per stored server, so the first conflicting server decides
        // between DuplicateItemException and AlreadyPairedException.
        for (Server s : servers.values()) {
            if (StringUtils.equals(s.getName(), name)) {
                throw new DuplicateItemException(name);
            }
            if (s.getAgentUrl().equals(agentUrl)) {
                throw new AlreadyPairedException(agentUrl);
            }
        }

        Server server = new Server();
        if (groupIds != null) {
            for (String groupId : groupIds) {
                // Every group id must name a stored group; an unknown one throws RegistryException
                // before the server is stored, so nothing changes.
                ServerGroup group = groups.get(groupId);
                if (group == null) {
                    throw new RegistryException("No server group with ID " + groupId);
                }
                server.getGroups().add(group);
            }
        }
        server.setId(UUID.randomUUID().toString());
        server.setName(name);
        server.setAgentUrl(agentUrl);
        server.getHosts().add(new URL(url.getProtocol(), url.getHost(), url.getPort(), "").toString());
        Date now = new Date();
        server.getHealth().setLastSeen(now);
        server.getHealth().setLastChecked(now);
        server.getHealth().setLastStatus("Registered");
        servers.put(server.getId(), server);

        for (DiscoveredServer d : discoveredServers) {
            if (d.getAgentUrl().equals(agentUrl)) {
                // The break is needed because removing during the for-each would make the next
                // iteration throw ConcurrentModificationException; only the first matching entry
                // is removed.
                discoveredServers.remove(d);
                break;
            }
        }
        return new Server(server);
    }

    /**
     * The server's agent is listed as discovered afterwards.
     */
    public synchronized void unregister(String id) throws RegistryException, NotFoundException, AccessException, IOException {
        // The record leaves the map before its agent is added to the discovered list; an unknown
        // id throws without changing anything.
        Server server = servers.remove(id);
        if (server == null) {
            throw new NotFoundException(id);
        }
        discoveredServers.add(new DiscoveredServer(server.getName(), server.getAgentUrl()));
    }

    public synchronized Server getServer(String id) throws RegistryException, NotFoundException, AccessException {
        Server server = servers.get(id);
        if (server == null) {
            throw new NotFoundException(id);
        }
        return new Server(server);
    }

    /**
     * The server's groups are stored as the groups of that id, so a renamed group shows its new name.
     */
    public synchronized Server saveServer(Server server) throws RegistryException, NotFoundException, AccessException {
        if (!servers.containsKey(server.getId())) {
            throw new NotFoundException(server.getId());
        }
        // The argument is copied so the caller can keep changing its object without touching the
        // stored one; an unknown group id throws NotFoundException before the put, leaving the
        // stored server as it was.
        Server saved = new Server(server);
        saved.getGroups().clear();
        for (ServerGroup g : server.getGroups()) {
            saved.getGroups().add(getStoredGroup(g.getId()));
        }
        servers.put(saved.getId(), saved);
        return new Server(saved);
    }

    public synchronized Server getServerByName(String name, boolean withDetails) throws NotFoundException {
        for (Server s : servers.values()) {
            if (StringUtils.equals(s.getName(), name)) {
                return new Server(s);
            }
        }
        throw new NotFoundException(name);
    }

    /**
     * A null group gives all servers; a non-empty name keeps the servers whose names contain it.
     * A count of -1 gives all from start on; the total counts every match.
     */
    public synchronized Results<Server> getServersForGroup(String groupId, int start, int count, String name) throws RegistryException, NotFoundException, AccessException {
        ServerGroup group = groupId == null ? null : getStoredGroup(groupId);
        List<Server> matches = new ArrayList<Server>();
        for (Server s : servers.values()) {
            // Example: with name "web", servers web1 and myweb match and Web2 does not, since
            // StringUtils.contains is case-sensitive; group membership is a contains check on the
            // server's stored group list.
            if ((group == null || s.getGroups().contains(group)) && (StringUtils.isEmpty(name) || StringUtils.contains(s.getName(), name))) {
                matches.add(new Server(s));
            }
        }
        // The total is the match count before paging, so a client can page through all matches.
        return new Results<Server>(page(matches, start, count), matches.size());
    }

    public synchronized List<DiscoveredServer> getDiscoveredServers(int start, int count) {
        return page(discoveredServers, start, count);
    }

    /**
     * Clamps instead of throwing for ranges past the end. Example: for 5 items, start 3 and count
     * 4 give from 3 and to min(7, 5) = 5, two items; start 10 gives an empty list. A negative
     * start makes subList throw IndexOutOfBoundsException. The result is a new list, independent
     * of the source.
     */
    static <T> List<T> page(List<T> list, int start, int count) {
        int from = Math.min(start, list.size());
        int to = count < 0 ? list.size() : Math.min(from + count, list.size());
        return new ArrayList<T>(list.subList(from, to));
    }

    private ServerGroup getStoredGroup(String id) throws NotFoundException {
        ServerGroup group = groups.get(id);
        if (group == null) {
            throw new NotFoundException(id);
        }
        return group;
    }

    /**
     * A copy that counts the servers in the group now.
     */
    private ServerGroup copy(ServerGroup group) {
        ServerGroup copy = new ServerGroup();
        copy.setId(group.getId());
        copy.setName(group.getName());
        for (Server s : servers.values()) {
            // The count grows by one for each stored server whose group list contains the group,
            // so it is computed on each call rather than kept.
            if (s.getGroups().contains(group)) {
                copy.setServerCount(copy.getServerCount() + 1);
            }
        }
        return copy;
    }

    public synchronized ServerGroup getServerGroup(String id) throws NotFoundException {
        return copy(getStoredGroup(id));
    }

    public synchronized ServerGroup getServerGroupByName(String name) throws NotFoundException {
        for (ServerGroup g : groups.values()) {
            if (StringUtils.equals(g.getName(), name)) {
                return copy(g);
            }
        }
        throw new NotFoundException(name);
    }

    public synchronized List<ServerGroup> getServerGroups(boolean withCounts) {
        return getServerGroups(null, withCounts);
    }

    /**
     * The groups whose names contain the given name, or all for an empty one.
     */
    public synchronized List<ServerGroup> getServerGroups(String name, boolean withCounts) {
        List<ServerGroup> list = new ArrayList<ServerGroup>();
        for (ServerGroup g : groups.values()) {
            if (StringUtils.isEmpty(name) || StringUtils.contains(g.getName(), name)) {
                list.add(copy(g));
            }
        }
        return list;
    }

    /**
     * A new group gets its id here; a group of a known id is renamed.
     */
    public synchronized void saveServerGroup(ServerGroup group) throws DuplicateItemException, NotFoundException {
        for (ServerGroup g : groups.values()) {
            // A group with a null id, a new one, conflicts with any group of the same name; an
            // existing group may keep its own name.
            if (StringUtils.equals(g.getName(), group.getName()) && !g.getId().equals(group.getId())) {
                throw new DuplicateItemException(group.getName());
            }
        }
        if (group.getId() == null) {
            // The id is set on the caller's object too, but the map holds a copy, so later changes
            // to the caller's object are not stored.
            group.setId(UUID.randomUUID().toString());
            groups.put(group.getId(), copy(group));
        } else {
            // Only the name of the stored group changes; servers hold this same object, so they
            // show the new name. An unknown id throws NotFoundException.
            getStoredGroup(group.getId()).setName(group.getName());
        }
    }

    /**
     * The group also leaves its servers; an unknown id does nothing.
     */
    public synchronized void deleteServerGroup(String id) {
        ServerGroup group = groups.remove(id);
        for (Server s : servers.values()) {
            // This edits the stored servers directly, not copies.
            s.getGroups().remove(group);
        }
    }
}
