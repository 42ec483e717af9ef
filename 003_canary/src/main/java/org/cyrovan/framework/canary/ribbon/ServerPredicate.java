/*
 * First fallback stage: accepts a server when a static map from service name to label has a
 * non-empty label for its service that equals the server's label. The map is shared by every
 * instance and filled by setServers and emptied by reset.
 */
package org.cyrovan.framework.canary.ribbon;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.cyrovan.framework.canary.core.CanaryProperties;
import org.cyrovan.framework.canary.core.CanaryUtils;
import org.cyrovan.framework.util.ObjectUtil;
import org.cyrovan.framework.util.StringUtil;

/**
 * @description: 指定的服务节点
 */
public class ServerPredicate extends LabelPredicate {

    /**
     * Static, so it is shared across all rules and services.
     */
    private static Map<String, String> defaultServers = new HashMap<>();

    public ServerPredicate(IRule rule, IClientConfig clientConfig) {
        super(rule, clientConfig);
    }

    /**
     * Adds or overwrites entries without clearing old ones; for two entries with the same name,
     * the one iterated last wins. An empty or null set changes nothing.
     */
    public static void setServers(Set<CanaryProperties.Server> servers) {
        if (ObjectUtil.isNotEmpty(servers)) {
            servers.forEach(server -> defaultServers.put(server.getName(), server.getLabel()));
        }
    }

    public static void reset() {
        defaultServers.clear();
    }

    @Override
    protected boolean getSelector(Server server, Object key) {
        boolean result = false;
        String serverName = getServerName(server);
        String serverLabel = CanaryUtils.getServerLabel(server);
        String ruleLabel = "";
        if (ObjectUtil.isNotEmpty(defaultServers)) {
            // A service with no entry yields null, which fails the non-empty check, so its servers
            // are rejected.
            ruleLabel = defaultServers.get(serverName);
            if (StringUtil.isNotEmpty(ruleLabel) && ruleLabel.equals(serverLabel)) {
                result = true;
            }
        }
        logger.debug("[{}] : {} -label : [{}] -- rule label : [{}] -- match result : [{}]",
                serverName, server.getHostPort(), serverLabel, ruleLabel, result
        );
        return result;
    }
}
