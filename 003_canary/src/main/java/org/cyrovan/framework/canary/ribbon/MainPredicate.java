/*
 * Last-but-one fallback stage: accepts servers whose label equals a default label held in a static
 * field. That field is shared by every instance and set through setDefaultLabel and reset.
 */
package org.cyrovan.framework.canary.ribbon;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;

import org.cyrovan.framework.canary.core.CanaryUtils;
import org.cyrovan.framework.util.StringUtil;

/**
 * @description: 正式服务
 **/
public class MainPredicate extends LabelPredicate {

    /**
     * Empty until set, so only servers labelled "" match before configuration.
     */
    private static String defaultLabel = "";

    public MainPredicate(IRule rule, IClientConfig clientConfig) {
        super(rule, clientConfig);
    }

    /**
     * An empty or null label is ignored and the current default is kept; reset is the only way
     * back to "".
     */
    public static void setDefaultLabel(String label) {
        if (StringUtil.isNotEmpty(label)) {
            defaultLabel = label;
        }
    }

    public static void reset() {
        defaultLabel = "";
    }

    @Override
    protected boolean getSelector(Server server, Object key) {
        String serverName = getServerName(server);
        String serverLabel = CanaryUtils.getServerLabel(server);
        // The request key is not used, so every request gets the same result for a given server.
        boolean result = defaultLabel.equals(serverLabel);
        logger.debug("[{}] : {} -label : [{}] -- rule label : [{}] -- match result : [{}]",
                serverName, server.getHostPort(), serverLabel, defaultLabel, result
        );
        return result;
    }
}
