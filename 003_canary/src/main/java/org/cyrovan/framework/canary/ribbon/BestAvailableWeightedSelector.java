/*
 * Picks one server from a given list by weighted random choice, with weights recomputed every ten
 * seconds from the load balancer's active request counts so that busier servers are drawn less
 * often. setLoadBalancer must come before initialize, which starts a one-thread scheduled task and
 * also computes weights once on the calling thread. The task and choose share only the
 * serverWeights map, which is swapped whole rather than edited. choose skips the server whose id
 * equals lastServerId when there is a choice, and falls back to the superclass when no load
 * balancer is set or an exception occurs.
 */
package org.cyrovan.framework.canary.ribbon;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.netflix.loadbalancer.AbstractLoadBalancer;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerStats;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 替代BestAvailableRule
 */
public class BestAvailableWeightedSelector extends RoundRobinSelector {

    private static final Logger log = LoggerFactory.getLogger(BestAvailableWeightedSelector.class);

    /**
     * Drives the roulette draw in choose.
     */
    private final SecureRandom random = new SecureRandom();

    protected ScheduledExecutorService executorService = null;
    /**
     * Guard so that at most one weight computation runs at a time; a caller that finds it set
     * returns at once rather than waiting.
     */
    protected AtomicBoolean serverWeightAssignmentInProgress = new AtomicBoolean(false);

    ThreadFactory weightTaskThreadFactory = new ThreadFactoryBuilder().setNameFormat("weightTask-pool-%d").build();

    /**
     * Used only in the weight task's error log; it stays "unknown" unless the load balancer is a
     * BaseLoadBalancer.
     */
    String name = "unknown";

    /**
     * Period of the weight task in seconds, also used as its only schedule.
     */
    private int serverWeightTaskInterval = 10;

    /**
     * Keyed by host:port, the same key choose looks up. Volatile and replaced as a whole by
     * setWeights, so choose always reads one complete snapshot; while it is empty every server
     * gets weight 1.0 and the draw is uniform.
     */
    private volatile Map<String, Double> serverWeights = new HashMap<>();
    private ILoadBalancer lb;

    public BestAvailableWeightedSelector() {
        super();
    }

    public BestAvailableWeightedSelector(ILoadBalancer lb) {
        super();
        setLoadBalancer(lb);
    }

    public ILoadBalancer getLoadBalancer() {
        return lb;
    }

    public void setLoadBalancer(ILoadBalancer lb) {
        this.lb = lb;
        if (lb instanceof BaseLoadBalancer) {
            name = ((BaseLoadBalancer) lb).getName();
        }
    }

    /**
     * Starts the periodic weight calculation task, replacing any running one
     */
    void initialize() {
        // Recorded before the field is replaced so the shutdown hook below is added once, however
        // often initialize runs.
        boolean first = executorService == null;
        if (executorService != null) {
            executorService.shutdown();
        }

        executorService = Executors.newScheduledThreadPool(1, weightTaskThreadFactory);
        // An initial delay of 0 runs the task at once on the pool thread, possibly at the same
        // time as the direct call below; the guard flag makes one of them return without work.
        executorService.scheduleAtFixedRate(new DynamicServerWeightTask(), 0, serverWeightTaskInterval,
                TimeUnit.SECONDS);
        // Computes weights on the calling thread so they usually exist before initialize returns.
        new ServerWeight().maintainWeights();

        // The hook reads the field when it runs, so the one hook of the first call stops whichever
        // executor is current then.
        if (first) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> executorService.shutdown()));
        }
    }

    public void shutdown() {
        if (executorService != null) {
            executorService.shutdown();
        }
    }

    @Override
    public Server choose(String lastServerId, List<Server> allServers) {
        // Without a load balancer there are no weights to use.
        if (lb == null) {
            return super.choose(lastServerId, allServers);
        }
        Server server = null;
        Server lastUsed = null;
        int spins = 0;
        while (server == null) {
            if (Thread.interrupted()) {
                return null;
            }
            // The size is read again on each spin; an empty list gives null.
            int serverCount = allServers.size();
            if (serverCount == 0) {
                return null;
            }
            // After ten spins per server with none taken: the last server used if it was alive and
            // ready, else null.
            if (spins++ >= serverCount * 10) {
                return lastUsed;
            }

            try {
                List<Double> currentWeights = new ArrayList<>();
                allServers.forEach(item -> {
                    Double weight = serverWeights.get(item.getHostPort());
                    // Missing, zero or negative weights become 1.0, so a server never drops out of
                    // the draw. Active counts 4 and 0 give weights 0 and 4, which become 1.0 and
                    // 4.0.
                    if (weight == null || weight < 0.001) {
                        weight = 1.0;
                    }
                    currentWeights.add(weight);
                });
                double allWeight = currentWeights.stream().mapToDouble(Double::doubleValue).sum();
                int serverIndex = 0;
                // spin a roulette wheel
                double randomWeight = random.nextDouble() * allWeight;
                // increment the index over the server list until the
                // randomIndex is hit
                int n = 0;
                // Walks the weights, subtracting each until the draw falls inside one. Weights 1.0
                // and 4.0 sum to 5.0; a draw of 3.2 is not below 1.0, leaves 2.2, which is below
                // 4.0, so index 1 is taken. If the loop ends without a hit the index stays 0.
                for (Double d : currentWeights) {
                    if (randomWeight < d) {
                        serverIndex = n;
                        break;
                    }
                    randomWeight = randomWeight - d;
                    n++;
                }

                server = allServers.get(serverIndex);
                log.debug("test : " + server.getId());
                if (server == null) {
                    /* Transient. */
                    Thread.yield();
                    continue;
                }

                // Only an alive, ready server is taken. With more than one server, the one
                // matching lastServerId is kept in lastUsed for the exhaustion case and the loop
                // draws again.
                if (server.isAlive() && server.isReadyToServe()) {
                    if (allServers.size() > 1) {
                        if (server.getId().equals(lastServerId)) {
                            log.debug("can not choose last server : " + server.getId());
                            lastUsed = server;
                            server = null;
                        } else {
                            return server;
                        }
                    } else {
                        // A lone server is returned even when it is the last one used.
                        return server;
                    }
                }

                // Next.
                server = null;
            } catch (Exception e) {
                // Any failure during the draw hands the same arguments to the superclass.
                log.warn(e.getMessage(), e);
                return super.choose(lastServerId, allServers);
            }
        }
        return server;
    }

    /**
     * Swaps in the new map reference; callers must not change the map afterwards.
     */
    void setWeights(Map<String, Double> weights) {
        this.serverWeights = weights;
    }

    /**
     * Catches every exception so that one failed run does not stop later scheduled runs.
     */
    class DynamicServerWeightTask implements Runnable {
        @Override
        public void run() {
            try {
                new ServerWeight().maintainWeights();
            } catch (Exception e) {
                log.error("Error running DynamicServerWeightTask for {}", name, e);
            }
        }
    }

    class ServerWeight {
        public void maintainWeights() {
            if (lb == null) {
                return;
            }
            // Claims the guard; a concurrent run already holds it, so this one skips.
            if (!serverWeightAssignmentInProgress.compareAndSet(false, true)) {
                return;
            }
            try {
                // A load balancer that is not an AbstractLoadBalancer fails this cast, which is
                // logged below and leaves the previous weights in place.
                AbstractLoadBalancer nlb = (AbstractLoadBalancer) lb;
                LoadBalancerStats stats = nlb.getLoadBalancerStats();
                if (stats == null) {
                    return;
                }
                // Sums active requests over all servers, not only reachable ones.
                double activeRequestsCount = 0;
                for (Server server : nlb.getAllServers()) {
                    ServerStats ss = stats.getSingleServerStat(server);
                    activeRequestsCount += ss.getActiveRequestsCount();
                }
                Map<String, Double> finalWeights = new HashMap<>();
                for (Server server : nlb.getAllServers()) {
                    ServerStats ss = stats.getSingleServerStat(server);
                    // Each weight is the total active requests minus the server's own, so busier
                    // servers weigh less. Active counts 2, 5, 3 (total 10) give weights 8, 5, 7.
                    double weight = activeRequestsCount - ss.getActiveRequestsCount();
                    // A server carrying every active request gets weight 0, which choose raises to
                    // 1.0.
                    finalWeights.put(server.getHostPort(), weight);
                }
                setWeights(finalWeights);
            } catch (Exception e) {
                log.error("Error calculating server weights", e);
            } finally {
                // Cleared in finally so that the early return on missing stats and every failure
                // release the guard.
                serverWeightAssignmentInProgress.set(false);
            }

        }
    }
}
