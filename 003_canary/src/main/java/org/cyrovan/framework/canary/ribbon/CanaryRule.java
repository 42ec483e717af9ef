/*
 * Ribbon rule that picks a server for a service in stages. Reachable servers whose circuit breaker
 * is tripped are dropped first. The composite predicate then narrows the rest by request label, by
 * configured server labels, by the default label and finally by the "master" label. The weighted
 * selector draws from the result. The rule keeps the last chosen server id per thread and per
 * service in LAST_CALL_SERVER, so repeated calls in one request avoid the same server, and
 * CanaryFilter clears it when the request ends. setLoadBalancer must be called before choose, and
 * close stops the selector's weight task.
 */
package org.cyrovan.framework.canary.ribbon;

import cn.hutool.cache.impl.LRUCache;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractServerPredicate;
import com.netflix.loadbalancer.AvailabilityPredicate;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.CompositePredicate;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.PredicateBasedRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerStats;
import com.netflix.loadbalancer.ZoneAvoidancePredicate;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.cyrovan.framework.canary.event.CanaryServerEvent;
import org.cyrovan.framework.context.SpringApplicationContext;
import org.cyrovan.framework.logging.Logger;
import org.cyrovan.framework.util.StringUtil;
import org.springframework.cloud.netflix.ribbon.RibbonLoadBalancerContext;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;

/**
 * @description: 自定义负载均衡
 */
public class CanaryRule extends PredicateBasedRule implements Closeable {

    /**
     * Per-thread LRU map, capacity 32, from service name to the id of the server last chosen.
     * choose creates it lazily.
     */
    public static final ThreadLocal<LRUCache<String, String>> LAST_CALL_SERVER = new ThreadLocal<>();

    final Logger logger = Logger.newInstance(CanaryRule.class);

    /**
     * One selector per rule; its background task is started in setLoadBalancer and stopped in
     * close.
     */
    private final BestAvailableWeightedSelector bestAvailableWeightedSelector = new BestAvailableWeightedSelector();

    private CompositePredicate grayPredicate;

    /**
     * Built with a null config until initWithNiwsConfig rebuilds it.
     */
    public CanaryRule() {
        grayPredicate = createPredicate(null);
    }

    @Override
    public void setLoadBalancer(ILoadBalancer lb) {
        super.setLoadBalancer(lb);
        bestAvailableWeightedSelector.setLoadBalancer(lb);
        // Each new load balancer restarts the weight task, replacing the old executor.
        bestAvailableWeightedSelector.initialize();
    }

    protected CompositePredicate createPredicate(IClientConfig clientConfig) {
        LabelPredicate labelPredicate = new LabelPredicate(this, clientConfig);
        MasterPredicate masterPredicate = new MasterPredicate(this, clientConfig);
        MainPredicate mainPredicate = new MainPredicate(this, clientConfig);
        ServerPredicate serverPredicate = new ServerPredicate(this, clientConfig);
        ZoneAvoidancePredicate zonePredicate = new ZoneAvoidancePredicate(this, clientConfig);
        AvailabilityPredicate availabilityPredicate = new AvailabilityPredicate(this, clientConfig);
        // The primary stage needs zone, availability and a request label match. CompositePredicate
        // moves on to each fallback in turn when a stage leaves too few servers: configured
        // per-service labels, then the default label, then master.
        return CompositePredicate.withPredicates(zonePredicate, availabilityPredicate, labelPredicate)
                .addFallbackPredicate(
                        CompositePredicate.withPredicates(zonePredicate, availabilityPredicate, serverPredicate).build()
                )
                .addFallbackPredicate(
                        CompositePredicate.withPredicates(zonePredicate, availabilityPredicate, mainPredicate).build()
                )
                .addFallbackPredicate(
                        CompositePredicate.withPredicates(zonePredicate, availabilityPredicate, masterPredicate).build()
                )
                .build();
    }


    @Override
    public AbstractServerPredicate getPredicate() {
        return grayPredicate;
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        grayPredicate = createPredicate(clientConfig);
    }

    public Server choose(Object key) {
        // Created on first use in this thread so the lookups further down never find it null.
        LRUCache<String, String> serverMap = LAST_CALL_SERVER.get();
        if (serverMap == null) {
            LAST_CALL_SERVER.set(new LRUCache<>(32));
        }
        ILoadBalancer lb = getLoadBalancer();
        List<Server> reachableServers = lb.getReachableServers();
        // For a load balancer that is not a BaseLoadBalancer the name comes from the first
        // reachable server's metadata.
        String serviceName = getServerName(lb, reachableServers);
        logger.debug("Reachable Servers ({}): ", serviceName);

        //过滤非工作服务
        List<Server> availableServers = new ArrayList<>();
        // When no SpringClientFactory bean is available the circuit-breaker check is skipped and
        // all reachable servers go on.
        SpringClientFactory clientFactory = SpringApplicationContext.getBean(SpringClientFactory.class);
        if (clientFactory != null) {
            RibbonLoadBalancerContext context = clientFactory.getLoadBalancerContext(serviceName);
            reachableServers.forEach(server -> {
                ServerStats stats = context.getServerStats(server);
                logger.debug(stats.toString());
                if (!stats.isCircuitBreakerTripped()) {
                    availableServers.add(server);
                }
            });
        } else {
            availableServers.addAll(reachableServers);
        }
        // Null on the first call for this service in this thread, so the selector then has no
        // server to avoid.
        String lastServer = LAST_CALL_SERVER.get().get(serviceName);
        logger.debug("lastServer : " + lastServer);
        Server server = bestAvailableWeightedSelector.choose(
                lastServer,
                getPredicate().getEligibleServers(availableServers, key));
        if (server != null) {
            //发布事件
            SpringApplicationContext.publishEvent(new CanaryServerEvent(serviceName, server));
            // Stored only on success, so a null result leaves the previous entry as it was.
            LAST_CALL_SERVER.get().put(serviceName, server.getId());
            logger.debug(() ->
                    StringUtil.formatContent("Choose Server : {0}-{1}", serviceName, server.getHostPort())
            );
        }
        return server;
    }


    /**
     * Resolves the service name used both as the LRU key and for the Ribbon load balancer context.
     */
    private String getServerName(ILoadBalancer loadBalanced, List<Server> servers) {
        String serverName;
        if (loadBalanced instanceof BaseLoadBalancer) {
            serverName = ((BaseLoadBalancer) loadBalanced).getName();
        } else {
            //动态刷新情况下，使用Metadata获取服务名称
            serverName = getServerName(servers.get(0));
        }
        return serverName;
    }

    private String getServerName(Server server) {
        return server.getMetaInfo().getAppName();
    }

    /**
     * Registered as the bean's destroy method in RibbonConfig.
     */
    @Override
    public void close() {
        bestAvailableWeightedSelector.shutdown();
    }
}
