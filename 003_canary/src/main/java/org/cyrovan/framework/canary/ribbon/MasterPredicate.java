/*
 * Final fallback stage: accepts only servers labelled "master", whatever the request.
 */
package org.cyrovan.framework.canary.ribbon;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;

import org.cyrovan.framework.canary.core.CanaryUtils;

/**
 * @description: 可工作的服务节点(master节点工作)
 */
public class MasterPredicate extends LabelPredicate {

    public static final String METADATA_LABEL_DEFAULT = "master";

    public MasterPredicate(IRule rule, IClientConfig clientConfig) {
        super(rule, clientConfig);
    }

    @Override
    protected boolean getSelector(Server server, Object key) {
        // The constant is the receiver, so a null server label gives false rather than an
        // exception.
        boolean result = METADATA_LABEL_DEFAULT.equals(CanaryUtils.getServerLabel(server));
        String serverName = getServerName(server);
        String serverLabel = CanaryUtils.getServerLabel(server);
        logger.debug("[{}] : {} -label : [{}] -- rule label : [{}] -- match result : [{}]",
                serverName, server.getHostPort(), serverLabel, METADATA_LABEL_DEFAULT, result
        );
        return result;
    }
}
