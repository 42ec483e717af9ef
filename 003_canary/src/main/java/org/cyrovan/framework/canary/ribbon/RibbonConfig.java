/*
 * Spring bean factory for the Ribbon rule, which is configured from the client config and closed
 * on destroy so that its weight task stops.
 */
package org.cyrovan.framework.canary.ribbon;

import com.netflix.client.config.IClientConfig;

import org.cyrovan.framework.canary.core.CanaryProperties;
import org.springframework.context.annotation.Bean;

/**
 * @description: Ribbon配置
 */
public class RibbonConfig {

    /**
     * 负载均衡策略
     *
     */
    @Bean(destroyMethod = "close")
    public CanaryRule ribbonRule(IClientConfig config, CanaryProperties canaryProperties) {
        //注入自定义灰度策略
        CanaryRule rule = new CanaryRule();
        // Rebuilds the predicate chain with the client config in place of the null one the
        // constructor used.
        rule.initWithNiwsConfig(config);
        return rule;
    }
}
