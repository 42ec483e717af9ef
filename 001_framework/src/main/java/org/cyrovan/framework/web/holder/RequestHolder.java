/*
 * Gives the current thread a mutable, case-insensitive map of request headers and reads a few
 * named ids from it. getHeaders chooses where the map lives: inside a servlet request it builds
 * the map once from the incoming headers and caches it as a request attribute, and elsewhere it
 * uses a per-thread map. getCollectionHeaders and the id getters all read through getHeaders, so
 * they also see values that a caller added.
 */
package org.cyrovan.framework.web.holder;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前线程的请求头
 * <p>On a request thread the map lives in the request's attributes, filled from the incoming
 * headers on first use, so it ends with the request. Other threads (pools, Quartz) get a map of
 * their own that callers fill and clear. Names are matched case-insensitively.</p>
 */
public final class RequestHolder {

    public static final String DEVICE_ID = "device-id";
    public static final String CLIENT_ID = "client-id";
    public static final String TARGET_ID = "target-id";
    public static final String TARGET_IP = "target-ip";

    private static final String ATTRIBUTE = RequestHolder.class.getName() + ".HEADERS";

    /**
     * A pooled thread reuses the same map from task to task, so entries that one task leaves
     * behind are seen by the next task until they are cleared.
     */
    private static final ThreadLocal<Map<String, String>> HEADERS =
            ThreadLocal.withInitial(LinkedCaseInsensitiveMap::new);

    private RequestHolder() {
    }

    /**
     * 当前线程可修改的请求头
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getHeaders() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Also covers null attributes, which means no request is bound to this thread.
        if (!(attributes instanceof ServletRequestAttributes)) {
            return HEADERS.get();
        }
        Map<String, String> headers = (Map<String, String>) attributes
                .getAttribute(ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        // Only the first call for a request copies the headers; later calls return the same map,
        // so a change made by one caller is seen by the next within the request.
        if (headers == null) {
            headers = new LinkedCaseInsensitiveMap<>();
            HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
            Enumeration<String> names = request.getHeaderNames();
            while (names != null && names.hasMoreElements()) {
                String name = names.nextElement();
                // getHeader gives only the first value of a repeated header, so the later values
                // of that header are not kept.
                headers.put(name, request.getHeader(name));
            }
            attributes.setAttribute(ATTRIBUTE, headers, RequestAttributes.SCOPE_REQUEST);
        }
        return headers;
    }

    /**
     * 请求头，以Feign的格式
     */
    public static Map<String, Collection<String>> getCollectionHeaders() {
        Map<String, Collection<String>> headers = new HashMap<>();
        // Each header becomes a one-element list, for example device-id: abc becomes device-id:
        // [abc]; the result is a HashMap, so lookups on it are case-sensitive.
        getHeaders().forEach((name, value) -> headers.put(name, Collections.singletonList(value)));
        return headers;
    }

    public static String getDeviceId() {
        return getHeaders().get(DEVICE_ID);
    }

    public static String getTargetIp() {
        return getHeaders().get(TARGET_IP);
    }

    public static String getClientId() {
        return getHeaders().get(CLIENT_ID);
    }

    public static String getTargetID() {
        return getHeaders().get(TARGET_ID);
    }
}
