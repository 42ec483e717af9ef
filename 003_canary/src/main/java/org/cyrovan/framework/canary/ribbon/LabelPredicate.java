/*
 * Ribbon availability predicate that also accepts a server only when its label equals the label of
 * the canary rule matched by the current request's identifiers. The identifiers come from the load
 * balancer key when it is a CanaryHeader, else from RequestHolder. Subclasses override getSelector
 * to compare against other labels, while the final apply keeps the availability check and the
 * exception fallback for all of them.
 */
package org.cyrovan.framework.canary.ribbon;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AvailabilityPredicate;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.PredicateKey;
import com.netflix.loadbalancer.Server;

import org.cyrovan.framework.canary.core.CanaryHeader;
import org.cyrovan.framework.canary.core.CanaryProperties;
import org.cyrovan.framework.canary.core.CanaryUtils;
import org.cyrovan.framework.context.ApplicationInfo;
import org.cyrovan.framework.logging.Logger;
import org.cyrovan.framework.util.IPUtil;
import org.cyrovan.framework.util.StringUtil;
import org.cyrovan.framework.web.holder.RequestHolder;

/**
 * @description: 根据配置标签, 选择服务
 */
public class LabelPredicate extends AvailabilityPredicate {

    protected final Logger logger = Logger.newInstance(getClass());

    public LabelPredicate(IRule rule, IClientConfig clientConfig) {
        super(rule, clientConfig);
    }

    @Override
    public final boolean apply(PredicateKey input) {
        // The availability check of AvailabilityPredicate runs first, and a server it rejects
        // never reaches getSelector.
        if (!super.apply(input)) return false;
        if (input == null) return false;
        try {
            return getSelector(input.getServer(), input.getLoadBalancerKey());
        } catch (Exception e) {
            logger.warn("match result : true -> Exception", e);
            // A failed label lookup accepts the server rather than excluding it.
            return true;
        }
    }


    protected boolean getSelector(Server server, Object key) {
        String serverName = getServerName(server);

        StringBuilder log = new StringBuilder();
        log.append(StringUtil.formatContent("[{0}] : {1}", serverName, server.getHostPort()));

        // When ApplicationInfo.isReleased() is false, a 192.168. host outside the local IP's
        // segment is rejected before any label check.
        if (!ApplicationInfo.isReleased() &&
                server.getHost().startsWith("192.168.") &&
                !IPUtil.checkSameSegmentByDefault(server.getHost(), CanaryUtils.getLocalIp())
        ) {
            return false;
        }

        CanaryHeader header;
        if (key instanceof CanaryHeader) {
            header = (CanaryHeader) key;
        } else {
            header = new CanaryHeader();
            header.setDeviceId(RequestHolder.getDeviceId());
            header.setTargetIp(RequestHolder.getTargetIp());
            header.setClientId(RequestHolder.getClientId());
            header.setTargetId(RequestHolder.getTargetID());
        }
        String ruleLabel = "";
        CanaryProperties.Canary canaryRule = null;
        // Later lookups replace earlier ones only when they find a rule, so precedence runs target
        // IP, client id, device id, then target id. If the client id matches rule A and the target
        // id matches rule B, B wins.
        if (StringUtil.isNotEmpty(header.getTargetIp())) {
            canaryRule = CanaryUtils.getLabelByTargetIp(header.getTargetIp());
        }
        if (StringUtil.isNotEmpty(header.getClientId())) {
            CanaryProperties.Canary r = CanaryUtils.getLabelByClientId(header.getClientId());
            canaryRule = r == null ? canaryRule : r;
        }
        if (StringUtil.isNotEmpty(header.getDeviceId())) {
            CanaryProperties.Canary r = CanaryUtils.getLabelByDeviceId(header.getDeviceId());
            canaryRule = r == null ? canaryRule : r;
        }
        if (StringUtil.isNotEmpty(header.getTargetId())) {
            CanaryProperties.Canary r = CanaryUtils.getLabelByTargetId(header.getTargetId());
            canaryRule = r == null ? canaryRule : r;
        }
        // With no matching rule the label stays "", which matches only a server whose label equals
        // the empty string.
        if (canaryRule != null) {
            ruleLabel = canaryRule.getLabel();
        }
        String serverLabel = CanaryUtils.getServerLabel(server);
        boolean result = ruleLabel.equals(serverLabel);
        log.append(StringUtil.formatContent(" - label : [{0}]", serverLabel));
        log.append(StringUtil.formatContent(" -- rule label : [{0}]", ruleLabel));
        log.append(StringUtil.formatContent(" -- match result : [{0}]", result));
        logger.debug(log.toString());
        return result;
    }

    protected String getServerName(Server server) {
        return server.getMetaInfo().getAppName();
    }
}
