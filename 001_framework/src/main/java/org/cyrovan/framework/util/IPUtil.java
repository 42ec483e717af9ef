/*
 * Compares IPv4 addresses by their /24 network and finds the port this service listens on, reading
 * the Environment through the static Spring context.
 */
package org.cyrovan.framework.util;

import cn.hutool.core.net.NetUtil;

import org.cyrovan.framework.context.SpringApplicationContext;
import org.springframework.core.env.Environment;

/**
 * IP工具
 */
public final class IPUtil {

    /** 默认子网掩码 */
    private static final long DEFAULT_MASK = NetUtil.ipv4ToLong("255.255.255.0");

    private IPUtil() {
    }

    /**
     * 两个IPv4地址是否在默认网段(255.255.255.0)内; false when either is missing
     */
    public static boolean checkSameSegmentByDefault(String ip1, String ip2) {
        if (StringUtil.isBlank(ip1) || StringUtil.isBlank(ip2)) {
            return false;
        }
        return (NetUtil.ipv4ToLong(ip1) & DEFAULT_MASK) == (NetUtil.ipv4ToLong(ip2) & DEFAULT_MASK);
    }

    /**
     * 当前服务端口: the port the web server took, else server.port, else 8080
     */
    public static Integer getServerPort() {
        Environment environment = SpringApplicationContext.getBean(Environment.class);
        if (environment == null) {
            // Before the context is set there is no port, so callers get null rather than the 8080
            // default.
            return null;
        }
        return environment.getProperty("local.server.port", Integer.class,
                environment.getProperty("server.port", Integer.class, 8080));
    }
}
