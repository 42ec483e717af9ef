/*
 * Registers the canary routing beans: a refreshable properties object bound to canary.*, a Feign
 * interceptor, the CanaryUtils rule registry and Ribbon's default client configuration, plus a
 * request filter only in servlet web applications.
 */
package org.cyrovan.framework.canary.config;

import org.cyrovan.framework.canary.core.CanaryProperties;
import org.cyrovan.framework.canary.core.CanaryUtils;
import org.cyrovan.framework.canary.feign.CanaryInterceptor;
import org.cyrovan.framework.canary.filter.CanaryFilter;
import org.cyrovan.framework.canary.ribbon.RibbonConfig;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@RibbonClients(defaultConfiguration = RibbonConfig.class)
@Import(CanaryUtils.class)
public class CanaryAutoConfiguration {

    /**
     * RefreshScope lets a configuration refresh rebuild this bean with new canary.* values;
     * CanaryUtils listens for the refresh event and reloads its rules from it.
     */
    @Bean
    @RefreshScope
    @ConfigurationProperties(prefix = "canary")
    public CanaryProperties canaryProperties() {
        return new CanaryProperties();
    }

    /**
     * Feign takes RequestInterceptor beans of the context for every client.
     */
    @Bean
    public CanaryInterceptor canaryInterceptor() {
        return new CanaryInterceptor();
    }

    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class ServletFilterConfiguration {
        /**
         * Registered only when the context holds no other CanaryFilter, so an application can
         * supply its own.
         */
        @Bean
        @ConditionalOnMissingBean
        public CanaryFilter canaryFilter() {
            return new CanaryFilter();
        }
    }
}
