package org.cyrovan.framework.canary.filter;

import cn.hutool.cache.impl.LRUCache;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyrovan.framework.canary.ribbon.CanaryRule;
import org.springframework.core.Ordered;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * @description: 自定义Filter
 */
public class CanaryFilter extends OncePerRequestFilter implements Ordered {
    @Override
    public int getOrder() {
        // Lowest precedence, so this filter wraps the chain innermost among ordered filters.
        return LOWEST_PRECEDENCE;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // The request runs first, and the thread's last-called-server cache is cleared afterwards,
        // also when the request throws. Without this, a pooled thread would carry last-server
        // choices into the next request it serves.
        try {
            filterChain.doFilter(request, response);
        } finally {
            LRUCache<String, String> cache = CanaryRule.LAST_CALL_SERVER.get();
            if (cache != null) {
                cache.clear();
            }
            CanaryRule.LAST_CALL_SERVER.remove();
        }
    }
}
