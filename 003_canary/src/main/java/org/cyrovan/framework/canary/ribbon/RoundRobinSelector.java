package org.cyrovan.framework.canary.ribbon;

import com.netflix.loadbalancer.Server;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 轮询选择服务
 */
public class RoundRobinSelector {

    private final AtomicInteger next = new AtomicInteger();

    /**
     * Takes the servers in turn, passing over the last one used while another is left.
     */
    public Server choose(String lastServerId, List<Server> servers) {
        if (servers == null || servers.isEmpty()) {
            return null;
        }
        Server server = null;
        for (int i = 0; i < servers.size(); i++) {
            server = servers.get(Math.floorMod(next.getAndIncrement(), servers.size()));
            if (!server.getId().equals(lastServerId)) {
                return server;
            }
        }
        return server;
    }
}
