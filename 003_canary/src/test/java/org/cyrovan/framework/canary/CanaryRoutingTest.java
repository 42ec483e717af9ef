/*
 * Boots a web service on a free loopback port whose Ribbon clients take fixed, labelled instance
 * lists from INSTANCES instead of a registry. The test reaches the load balancer through the
 * service's own /choose endpoint, so request headers arrive the way a real call's would. The
 * properties set rules keyed by device, client, target id and target ip, a default label, a
 * per-service label and one blacklisted ip pattern. The tests check routing for each header set,
 * rule refresh, not reusing the last instance within a request, and weighting by active requests.
 * They also check that headers and MDC reach Feign calls and pool tasks and are cleared
 * afterwards.
 */
package org.cyrovan.framework.canary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import cn.hutool.cache.impl.LRUCache;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.cyrovan.framework.bean.BaseResult;
import org.cyrovan.framework.canary.core.CanaryHeader;
import org.cyrovan.framework.canary.core.CanaryUtils;
import org.cyrovan.framework.canary.event.CanaryServerEvent;
import org.cyrovan.framework.canary.feign.CanaryExecutorPool;
import org.cyrovan.framework.canary.filter.CanaryFilter;
import org.cyrovan.framework.canary.ribbon.CanaryRule;
import org.cyrovan.framework.web.holder.RequestHolder;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.cloud.netflix.ribbon.RibbonLoadBalancerClient;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.netflix.ribbon.StaticServerList;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.SocketUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Canary routing through the library's CanaryRule over labelled DiscoveryEnabledServers (test data,
 * no discovery server), and the passing of headers, in a service on 127.0.0.1.
 */
@SpringBootTest(classes = CanaryRoutingTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {
                "canary.rules[0].device-id=d1", "canary.rules[0].label=blue",
                "canary.rules[1].client-id=c1", "canary.rules[1].label=green",
                "canary.rules[2].target-id=t1", "canary.rules[2].label=red",
                "canary.rules[3].target-id=t2", "canary.rules[3].label=master",
                "canary.rules[4].target-ip=10.0.0.9", "canary.rules[4].label=green",
                "canary.main.label=blue",
                "canary.main.servers[0].name=SVC", "canary.main.servers[0].label=green",
                "canary.black-ips[0]=10.1.*"})
class CanaryRoutingTest {

    /** Instances per service: port and label (null: no label, which is master). */
    static final Map<String, List<Server>> INSTANCES = new HashMap<>();

    static {
        // svc has one blue, one green and one unlabelled (master) instance, on 8001, 8002 and
        // 8003.
        INSTANCES.put("svc", Arrays.asList(server("svc", 8001, "blue"), server("svc", 8002, "green"), server("svc", 8003, null)));
        INSTANCES.put("other", Arrays.asList(server("other", 8011, "blue"), server("other", 8012, null)));
        // third has no blue or green instance, only master and yellow, so a request with no rule
        // falls through to master.
        INSTANCES.put("third", Arrays.asList(server("third", 8021, null), server("third", 8022, "yellow")));
        // pair has two equal instances, so the no-repeat rule must alternate them.
        INSTANCES.put("pair", Arrays.asList(server("pair", 8031, null), server("pair", 8032, null)));
        // busy has three equal instances whose active request counts the weighting test sets.
        INSTANCES.put("busy", Arrays.asList(server("busy", 8041, null), server("busy", 8042, null), server("busy", 8043, null)));
        INSTANCES.put("unready", Collections.singletonList(server("unready", 8051, null)));
        // The single instance is marked not ready, and choosing for this service is expected to
        // give null.
        INSTANCES.get("unready").get(0).setReadyToServe(false);
    }

    static Server server(String app, int port, String label) {
        // The label travels as instance metadata under "label"; empty metadata means master.
        InstanceInfo info = InstanceInfo.Builder.newBuilder().setAppName(app).setInstanceId(app + port)
                .setHostName("127.0.0.1").setIPAddr("127.0.0.1").setPort(port)
                .setMetadata(label == null ? new HashMap<>() : Collections.singletonMap("label", label)).build();
        // The second argument false selects the plain port rather than the secure one.
        return new DiscoveryEnabledServer(info, false);
    }

    @DynamicPropertySource
    static void port(DynamicPropertyRegistry registry) {
        // One probe feeds server.port and echo.url, so Feign calls come back to this service.
        int port = SocketUtils.findAvailableTcpPort();
        registry.add("server.address", () -> "127.0.0.1");
        registry.add("server.port", () -> port);
        registry.add("echo.url", () -> "http://127.0.0.1:" + port);
    }

    static class TestServers {
        @Bean
        ServerList<Server> ribbonServerList(@Value("${ribbon.client.name}") String name) {
            return new StaticServerList<>(INSTANCES.get(name).toArray(new Server[0]));
        }
    }

    @FeignClient(name = "echo", url = "${echo.url}")
    interface EchoClient {
        @GetMapping("/echo")
        BaseResult<Map<String, String>> echo();
    }

    // Static so the listener bean and the test instance share it; it holds the label of the last
    // CanaryServerEvent.
    static String lastLabel;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFeignClients(clients = EchoClient.class)
    @RibbonClients(defaultConfiguration = TestServers.class)
    static class App {
        @Bean
        ServiceInstance localInstance() {
            // The test expects these values back as the from-server-name and from-server-id
            // headers of Feign calls.
            return new DefaultServiceInstance("self-1", "self", "127.0.0.1", 8080, false);
        }

        @EventListener
        public void chosen(CanaryServerEvent event) {
            lastLabel = event.getLabel();
        }

        @RestController
        static class Endpoints {
            @Autowired
            private LoadBalancerClient loadBalancer;

            @GetMapping("/choose/{service}")
            String choose(@PathVariable String service, @RequestParam(defaultValue = "1") int times,
                          @RequestParam(required = false) String clientId) {
                // When clientId is given, a CanaryHeader carrying only it is passed as the choose
                // key; otherwise the plain choose works from the request's own headers.
                CanaryHeader hint = new CanaryHeader();
                hint.setClientId(clientId);
                StringBuilder ports = new StringBuilder();
                for (int i = 0; i < times; i++) {
                    // Chooses times times within one request and joins the ports with commas, e.g.
                    // "8031,8032,8031,8032".
                    ports.append(i == 0 ? "" : ",").append((clientId == null
                            ? loadBalancer.choose(service) : ((RibbonLoadBalancerClient) loadBalancer).choose(service, hint)).getPort());
                }
                return ports.toString();
            }

            @GetMapping("/echo")
            BaseResult<Map<String, String>> echo(@RequestHeader Map<String, String> headers) {
                BaseResult<Map<String, String>> result = new BaseResult<>();
                result.setCode(200);
                result.setData(headers);
                return result;
            }
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private EchoClient echo;

    @Autowired
    private CanaryFilter canaryFilter;

    @Autowired
    private ContextRefresher refresher;

    @Autowired
    private ConfigurableEnvironment environment;

    @Autowired
    private LoadBalancerClient loadBalancer;

    @Autowired
    private SpringClientFactory clientFactory;

    private String choose(String path, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // Arguments come as name, value pairs; an odd count would run past the array's end.
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.add(headers[i], headers[i + 1]);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(httpHeaders), String.class).getBody();
    }

    @Test
    void requestsGoToTheInstancesTheirRuleLabels() {
        // canary.main.servers holds from the first request, with no header and no rule lookup before it
        assertEquals("8002", choose("/choose/svc"));
        // Device d1 maps to blue, so 8001, and the event reports blue.
        assertEquals("8001", choose("/choose/svc", "device-id", "d1"));
        assertEquals("blue", lastLabel);
        assertEquals("8002", choose("/choose/svc", "client-id", "c1"));
        assertEquals("8002", choose("/choose/svc", "target-ip", "10.0.0.9"));
        // precedence: target id, device id, client id, target ip
        assertEquals("8003", choose("/choose/svc", "target-id", "t2", "device-id", "d1"));
        // Device d1 (blue, 8001) beats client c1 (green).
        assertEquals("8001", choose("/choose/svc", "device-id", "d1", "client-id", "c1"));
        // a CanaryHeader given as the key wins over the request's headers
        assertEquals("8002", choose("/choose/svc?clientId=c1", "device-id", "d1"));
        // no instance labelled red: canary.main.servers, then canary.main.label, then master
        assertEquals("8002", choose("/choose/svc", "target-id", "t1"));
        // other has no server entry, so canary.main.label blue picks 8011.
        assertEquals("8011", choose("/choose/other", "target-id", "t1"));
        // No rule applies and third has no green or blue instance, so master 8021 is chosen.
        assertEquals("8021", choose("/choose/third"));
        assertEquals("master", lastLabel);

        assertTrue(CanaryUtils.canChoose("10.1.2.3"));
        assertFalse(CanaryUtils.canChoose("10.2.0.1"));

        // refreshed rules apply (a list binds from one property source: the new one holds all rules)
        TestPropertyValues.of("canary.rules[0].device-id=d1", "canary.rules[0].label=master").applyTo(environment);
        // After refresh, device d1 maps to master, so 8003.
        refresher.refresh();
        assertEquals("8003", choose("/choose/svc", "device-id", "d1"));
        // TestPropertyValues names its source "test"; removing it and refreshing brings back the
        // blue rule, so 8001.
        environment.getPropertySources().remove("test");
        refresher.refresh();
        assertEquals("8001", choose("/choose/svc", "device-id", "d1"));
    }

    @Test
    void oneRequestDoesNotTakeTheSameInstanceTwiceInARow() throws Exception {
        // Four choices in one request; each port must differ from the one before it.
        String[] ports = choose("/choose/pair?times=4").split(",");
        for (int i = 1; i < ports.length; i++) {
            assertNotEquals(ports[i - 1], ports[i]);
        }
        // The chain leaves a LAST_CALL_SERVER map on the thread; after the filter returns, the
        // thread-local is expected to be empty again.
        canaryFilter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), (request, response) -> {
            CanaryRule.LAST_CALL_SERVER.set(new LRUCache<>(32));
            CanaryRule.LAST_CALL_SERVER.get().put("pair", "127.0.0.1:8031");
        });
        assertNull(CanaryRule.LAST_CALL_SERVER.get());
    }

    @Test
    void busierInstancesAreChosenLessAndNoReadyInstanceGivesNone() throws Exception {
        // active requests 8, 1, 1 weigh 2, 9, 9
        BaseLoadBalancer busy = (BaseLoadBalancer) clientFactory.getLoadBalancer("busy");
        // Active request counts are raised directly on the balancer's stats, 8 for 8041 and 1 for
        // the others.
        for (Server server : busy.getAllServers()) {
            for (int i = server.getPort() == 8041 ? 8 : 1; i > 0; i--) {
                busy.getLoadBalancerStats().getSingleServerStat(server).incrementActiveRequestsCount();
            }
        }
        // The rule is given the balancer again after the counts change, and the 200 ms pause is
        // the time allowed before sampling.
        busy.getRule().setLoadBalancer(busy);
        Thread.sleep(200);
        Map<Integer, Integer> chosen = new HashMap<>();
        // Weights 2:9:9 over 2000 picks give about 200, 900 and 900; LAST_CALL_SERVER is cleared
        // each time so the no-repeat rule does not skew the counts.
        for (int i = 0; i < 2000; i++) {
            chosen.merge(loadBalancer.choose("busy").getPort(), 1, Integer::sum);
            CanaryRule.LAST_CALL_SERVER.remove();
        }
        assertTrue(chosen.get(8041) < 400 && Math.abs(chosen.get(8042) - chosen.get(8043)) < 200, chosen::toString);

        // With no ready instance, choose must return null within 5 s rather than spin.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> loadBalancer.choose("unready")));
    }

    @Test
    void headersPassToFeignCallsAndPoolTasks() throws Exception {
        // Set on the test thread and cleared in the finally block, so later tasks can be checked
        // for leftovers.
        RequestHolder.getHeaders().put("device-id", "d9");
        MDC.put("X-B3-TraceId", "trace-1");
        String[] failedOn = new String[1];
        try {
            // The Feign call back to this service carries the device id plus the local instance's
            // name, id and ip.
            Map<String, String> received = echo.echo().getData();
            assertEquals("d9", received.get("device-id"));
            assertEquals("self", received.get("from-server-name"));
            assertEquals("self-1", received.get("from-server-id"));
            assertEquals(CanaryUtils.getLocalIp(), received.get("from-server-ip"));

            // A pool task sees the caller's device id, the trace id copied into the headers, and
            // the MDC value: "d9/trace-1/trace-1".
            String seen = CanaryExecutorPool.getInstance().runAsync(() ->
                    RequestHolder.getDeviceId() + "/" + RequestHolder.getHeaders().get("X-B3-TraceId") + "/" + MDC.get("X-B3-TraceId")).get();
            assertEquals("d9/trace-1/trace-1", seen);
            // The throwing task records its thread's name; join wraps the failure in a
            // CompletionException.
            assertThrows(CompletionException.class, CanaryExecutorPool.getInstance().runAsync((Supplier<String>) () -> {
                failedOn[0] = Thread.currentThread().getName();
                throw new IllegalStateException("refused");
            })::join);
        } finally {
            RequestHolder.getHeaders().clear();
            MDC.clear();
        }
        // After clearing, 40 tasks must all see null device and trace; concatenating two nulls
        // gives "nullnull", the only distinct value expected.
        List<String> after = Collections.nCopies(40, 0).stream()
                .map(i -> CanaryExecutorPool.getInstance().runAsync(() -> RequestHolder.getDeviceId() + MDC.get("X-B3-TraceId")))
                .collect(Collectors.toList()).stream().map(f -> f.join()).distinct().collect(Collectors.toList());
        assertEquals(Collections.singletonList("nullnull"), after);
        // the thread of the task that threw holds no headers for its next task
        String next = "";
        // Runs up to 1000 tasks until one lands on the thread that threw; if none does, next never
        // matches and the assertion fails.
        for (int i = 0; i < 1000 && !next.startsWith(failedOn[0] + "/"); i++) {
            next = CanaryExecutorPool.getInstance().runAsync(() ->
                    Thread.currentThread().getName() + "/" + RequestHolder.getDeviceId() + MDC.get("X-B3-TraceId")).join();
        }
        assertEquals(failedOn[0] + "/nullnull", next);
    }
}
