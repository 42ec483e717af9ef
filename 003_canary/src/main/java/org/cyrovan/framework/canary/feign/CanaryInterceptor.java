/*
 * Feign interceptor that adds caller identity headers to each outgoing request, namely the service
 * id, local ip and instance id under from-server-* names, plus any headers held for the current
 * request by RequestHolder.
 */
package org.cyrovan.framework.canary.feign;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyrovan.framework.canary.core.CanaryUtils;
import org.cyrovan.framework.util.ObjectUtil;
import org.cyrovan.framework.web.holder.RequestHolder;

public class CanaryInterceptor implements RequestInterceptor {

    private static final String KEY_SERVER_NAME = "from-server-name";
    private static final String KEY_SERVER_IP = "from-server-ip";
    private static final String KEY_SERVER_ID = "from-server-id";

    private static List<String> serverName;
    private static List<String> serverIp;
    private static List<String> serverId;
    private static volatile boolean isSetup = false;

    @Override
    public void apply(RequestTemplate template) {
        // Built fresh for each request; it always holds the three identity keys, whose values may
        // be null until setup succeeds.
        Map<String, Collection<String>> headers = new HashMap<>();

        // Identity values are resolved once and kept in static lists; if resolution throws,
        // isSetup stays false and the next request tries again.
        if (!isSetup) {
            try {
                serverName = Collections.singletonList(CanaryUtils.getLocalServiceId());
                serverIp = Collections.singletonList(CanaryUtils.getLocalIp());
                serverId = Collections.singletonList(CanaryUtils.getLocalInstanceId());
                isSetup = true;
            } catch (Exception ignored) { }
        }

        // local server identity headers
        headers.put(KEY_SERVER_NAME, serverName);
        headers.put(KEY_SERVER_IP, serverIp);
        headers.put(KEY_SERVER_ID, serverId);

        // forward headers held for the current request
        if (ObjectUtil.isNotEmpty(RequestHolder.getHeaders())) {
            // Forwarded headers are applied before the identity headers, which are added last.
            template.headers(RequestHolder.getCollectionHeaders());
        }

        if (ObjectUtil.isNotEmpty(headers)) {
            template.headers(headers);
        }
    }
}
