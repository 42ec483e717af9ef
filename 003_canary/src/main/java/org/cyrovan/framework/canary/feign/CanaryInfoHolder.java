/*
 * Installs captured request headers and trace ids on the current thread and clears them when the
 * work ends; CanaryExecutorPool calls handle before each task and cleanHeaders after it.
 */
package org.cyrovan.framework.canary.feign;

import java.util.Map;

import org.cyrovan.framework.util.StringUtil;
import org.cyrovan.framework.web.holder.RequestHolder;
import org.slf4j.MDC;

public class CanaryInfoHolder {

    private CanaryInfoHolder() { }

    public static void handle(Map<String, String> headers, String traceId, String spanId) {
        RequestHolder.getHeaders().putAll(headers);
        // header `X-B3-TraceId` and `X-B3-SpanId` continue the trace chain
        if (StringUtil.isNotEmpty(traceId)) {
            // Written after the copied headers, so the captured ids override any values they held.
            RequestHolder.getHeaders().put("X-B3-TraceId", traceId);
            MDC.put("X-B3-TraceId", traceId);
        }
        if (StringUtil.isNotEmpty(spanId)) {
            RequestHolder.getHeaders().put("X-B3-SpanId", spanId);
            MDC.put("X-B3-SpanId", spanId);
        }
    }

    public static void cleanHeaders() {
        RequestHolder.getHeaders().clear();
        // Clears the whole MDC, not only the two trace keys.
        MDC.clear();
    }
}
