/*
 * Spring application event describing a Ribbon server under a given name, with the server itself
 * as the event source. The constructor reads the host, port, scheme, zone and canary label once,
 * so the event keeps those values as they were when it was created.
 */
package org.cyrovan.framework.canary.event;

import com.netflix.loadbalancer.Server;

import org.cyrovan.framework.canary.core.CanaryUtils;
import org.springframework.context.ApplicationEvent;

public class CanaryServerEvent extends ApplicationEvent {
    private final String name;
    private final String schema;
    private final String zone;
    private final String host;
    private final int port;
    /** metadata: "label" */
    private final String label;

    public CanaryServerEvent(String name, Server server) {
        super(server);
        this.name = name;
        this.host = server.getHost();
        this.port = server.getPort();
        this.schema = server.getScheme();
        this.zone = server.getZone();
        // Falls back to master when the server carries no label metadata.
        this.label = CanaryUtils.getServerLabel(server);
    }

    public String getName() {
        return name;
    }

    public String getSchema() {
        return schema;
    }

    public String getZone() {
        return zone;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getLabel() {
        return label;
    }
}
