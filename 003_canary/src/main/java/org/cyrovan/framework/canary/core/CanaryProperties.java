package org.cyrovan.framework.canary.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 灰度配置, bound from canary.*
 */
@Data
public class CanaryProperties {

    /**
     * 灰度规则: a request matching a rule goes to instances with the rule's label
     */
    private List<Canary> rules = new ArrayList<>();

    /**
     * 无规则匹配时的默认标签
     */
    private Default main = new Default();

    /**
     * 黑名单服务器, Ant patterns of hosts
     */
    private List<String> blackIps = new ArrayList<>();

    @Data
    public static class Canary {
        private String clientId;
        private String deviceId;
        private String targetId;
        private String targetIp;
        private String label;
    }

    @Data
    public static class Default {
        /** 所有服务的默认标签 */
        private String label;
        /** 指定服务的标签 */
        private Set<Server> servers = new HashSet<>();
    }

    @Data
    public static class Server {
        /** 服务名(注册中心的应用名) */
        private String name;
        private String label;
    }
}
