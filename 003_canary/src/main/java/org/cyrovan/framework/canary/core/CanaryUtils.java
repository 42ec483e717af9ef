/*
 * Keeps the canary routing rules and this instance's identity for static callers. initRules
 * rebuilds four lookup maps, keyed by client id, device id, target id and target ip, and resets
 * then reseeds the Ribbon predicates with the main label and servers. It runs when the application
 * is ready, after a canary.* refresh, or lazily from any lookup that finds its map unset. The
 * static methods reach the bean through the application context, so they work only once the
 * context holds it.
 */
package org.cyrovan.framework.canary.core;

import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyrovan.framework.canary.core.CanaryProperties.Canary;
import org.cyrovan.framework.canary.ribbon.MainPredicate;
import org.cyrovan.framework.canary.ribbon.ServerPredicate;
import org.cyrovan.framework.context.SpringApplicationContext;
import org.cyrovan.framework.util.GSONUtil;
import org.cyrovan.framework.util.ObjectUtil;
import org.cyrovan.framework.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

@Component
public class CanaryUtils {
    private static final Logger log = LoggerFactory.getLogger(CanaryUtils.class);

    /**
     * Metadata key under which a discovery instance advertises its canary label.
     */
    public static final String METADATA_LABEL = "label";

    /**
     * Null until initRules first runs; the lookup methods test for null to trigger it.
     */
    private Map<String, Canary> clientIdRules;
    private Map<String, Canary> deviceIdRules;
    private Map<String, Canary> targetIdRules;
    private Map<String, Canary> targetIpRules;
    private String ip;
    private String serverName;
    private String instanceId;

    @Autowired
    private InetUtils inetUtils;
    @Autowired(required = false)
    private ServiceInstance serviceInstance;

    public static synchronized void initRules() {
        log.debug("初始化灰度规则");

        // Predicates are reset first, so a refresh that drops the main label or servers does not
        // keep the previous values.
        MainPredicate.reset();
        ServerPredicate.reset();

        CanaryUtils instance = getInstance();
        instance.clientIdRules = new HashMap<>();
        instance.deviceIdRules = new HashMap<>();
        instance.targetIdRules = new HashMap<>();
        instance.targetIpRules = new HashMap<>();

        CanaryProperties properties = getProperties();

        // One rule can be indexed in several maps, once per non-empty key; with duplicate keys the
        // later rule in the list wins, as put overwrites.
        properties.getRules().forEach(item -> {
            if (StringUtil.isNotEmpty(item.getClientId())) {
                instance.clientIdRules.put(item.getClientId(), item);
            }
            if (StringUtil.isNotEmpty(item.getDeviceId())) {
                instance.deviceIdRules.put(item.getDeviceId(), item);
            }
            if (StringUtil.isNotEmpty(item.getTargetId())) {
                instance.targetIdRules.put(item.getTargetId(), item);
            }
            if (StringUtil.isNotEmpty(item.getTargetIp())) {
                instance.targetIpRules.put(item.getTargetIp(), item);
            }
        });

        CanaryProperties.Default main = properties.getMain();
        // Without a main section, or with an empty label or server set, the predicates keep their
        // reset values.
        if (main != null) {
            String label = main.getLabel();
            if (StringUtil.isNotEmpty(label)) {
                MainPredicate.setDefaultLabel(label);
            }

            Set<CanaryProperties.Server> servers = main.getServers();
            if (ObjectUtil.isNotEmpty(servers)) {
                ServerPredicate.setServers(servers);
            }
        }

        log.debug(GSONUtil.obj2Json(properties));
    }

    /**
     * The application is ready, or canary.* was refreshed: load the rules (again).
     */
    @EventListener({ApplicationReadyEvent.class, RefreshScopeRefreshedEvent.class})
    public void onRefresh() {
        initRules();
    }

    /**
     * Exact-key lookup that returns null when no rule names this client id; the device and target
     * id lookups below work the same way.
     */
    public static Canary getLabelByClientId(String clientId) {
        if (getInstance().clientIdRules == null)
            initRules();
        return getInstance().clientIdRules.get(clientId);
    }

    public static Canary getLabelByDeviceId(String deviceId) {
        if (getInstance().deviceIdRules == null)
            initRules();
        return getInstance().deviceIdRules.get(deviceId);
    }

    public static Canary getLabelByTargetId(String targetId) {
        if (getInstance().targetIdRules == null)
            initRules();
        return getInstance().targetIdRules.get(targetId);
    }

    public static Canary getLabelByTargetIp(String targetIp) {
        if (getInstance().targetIpRules == null)
            initRules();
        return getInstance().targetIpRules.entrySet().stream()
                .filter(item -> {
                    try {
                        // matches treats targetIp as a regular expression over the stored key; a
                        // malformed pattern throws PatternSyntaxException, which the catch turns
                        // into a non-match.
                        return item.getKey().equals(targetIp) || item.getKey().matches(targetIp);
                    } catch (Exception e) {
                        return false;
                    }
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                .get(targetIp);
    }

    /**
     * Returns the label from this instance's registration metadata, or an empty string when it has
     * none or no ServiceInstance bean was injected, since the resulting exception is caught.
     */
    public static String getLocalLabel() {
        try {
            return getInstance().serviceInstance.getMetadata().getOrDefault(METADATA_LABEL, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getServerLabel(Server server) {
        // A server without a label, including any server that is not a DiscoveryEnabledServer and
        // so yields an empty metadata map, counts as master.
        return Optional.ofNullable(getMetadata(server).get(METADATA_LABEL))
                .orElse("master");
    }

    public static Map<String, String> getMetadata(Server server) {
        if (server instanceof DiscoveryEnabledServer) {
            return ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata();
        }
        return Collections.emptyMap();
    }

    public static String getLocalIp() {
        try {
            // Resolved once and cached; if the lookup throws, the cached value stays as it was
            // (null at first) and the next call tries again.
            if (StringUtil.isBlank(getInstance().ip))
                getInstance().ip = getInstance().inetUtils.findFirstNonLoopbackHostInfo().getIpAddress();
        } catch (Exception e) {
        }
        return getInstance().ip;
    }

    public static String getLocalServiceId() {
        try {
            // Same caching as getLocalIp; without a ServiceInstance bean the call throws, is
            // ignored, and null is returned.
            if (StringUtil.isBlank(getInstance().serverName))
                getInstance().serverName = getInstance().serviceInstance.getServiceId();
        } catch (Exception e) {
        }
        return getInstance().serverName;
    }

    public static String getLocalInstanceId() {
        try {
            if (StringUtil.isBlank(getInstance().instanceId))
                getInstance().instanceId = getInstance().serviceInstance.getInstanceId();
        } catch (Exception e) {
        }
        return getInstance().instanceId;
    }

    /**
     * 判断服务器是否匹配黑名单服务器列表
     */
    public static boolean canChoose(String serverHost) {
        //是否在黑名单列表
        return getProperties().getBlackIps().stream().anyMatch(host -> {
            PathMatcher matcher = new AntPathMatcher();
            return matcher.match(host, serverHost);
        });
    }

    private static CanaryUtils getInstance() {
        return SpringApplicationContext.getBean(CanaryUtils.class);
    }

    private static CanaryProperties getProperties() {
        return SpringApplicationContext.getBean(CanaryProperties.class);
    }

}
