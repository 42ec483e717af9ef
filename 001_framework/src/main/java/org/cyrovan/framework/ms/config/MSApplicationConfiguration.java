/*
 * Registers framework beans for a Spring application: the synchronization aspect when Redis
 * classes and a NumberRedisTemplate bean are present, a primary Feign decoder that requires
 * BaseResult return types, and the client IP that Sentinel reports in its heartbeat.
 */
package org.cyrovan.framework.ms.config;

import com.alibaba.csp.sentinel.config.SentinelConfig;

import feign.codec.Decoder;
import feign.optionals.OptionalDecoder;

import javax.annotation.PostConstruct;

import org.cyrovan.framework.aspect.SynchronizationAspect;
import org.cyrovan.framework.feign.ClientEntityDecoder;
import org.cyrovan.framework.redis.NumberRedisTemplate;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.ControllerAdvice;

/**
 * 项目中的MS(微服务和单体项目)配置类
 */
@Configuration
public class MSApplicationConfiguration {

    /**
     * SynchronizationAspect默认实现类
     */
    @Configuration
    @ConditionalOnClass(RedisTemplate.class)
    @ConditionalOnBean(NumberRedisTemplate.class)
    static class SynchronizationConfiguration {
        /**
         * ConditionalOnMissingBean lets an application supply its own SynchronizationAspect; this
         * one is created with new, and as a bean-method result Spring still injects its autowired
         * RedisService.
         */
        @Bean
        @ConditionalOnMissingBean
        public SynchronizationAspect synchronizationAspect() {
            return new SynchronizationAspect();
        }
    }

    /**
     * Feign解码器配置，Feign Client 返回值需为{@link org.cyrovan.framework.bean.BaseResult}
     */
    @Configuration
    @ControllerAdvice
    static class FeignConfiguration {
        @Bean
        @Primary
        public Decoder feignDecoder(ObjectFactory<HttpMessageConverters> messageConverters) {
            // Decoders chain outward: SpringDecoder converts the body with the message converters,
            // ClientEntityDecoder checks the BaseResult type and success flag, and OptionalDecoder
            // handles Optional return types around them.
            return new OptionalDecoder(new ClientEntityDecoder(new SpringDecoder(messageConverters)));
        }
    }

    /**
     * 将Sentinel心跳上报的客户端IP设置为本机首个非回环地址
     */
    @Configuration
    static class SentinelConfiguration {
        @Autowired
        private InetUtils inetUtils;

        @PostConstruct
        public void init() {
            // Runs once after inetUtils is injected, setting the heartbeat client IP to the first
            // non-loopback address InetUtils finds.
            SentinelConfig.setConfig("csp.sentinel.heartbeat.client.ip",
                    inetUtils.findFirstNonLoopbackHostInfo().getIpAddress());
        }
    }
}
