/*
 * Copies the Logstash server address and application name into JVM system properties once Spring
 * Boot has prepared the environment. It does this by passing the event's environment to
 * LogstashInitializer.setProperty, so the same copy runs here and in the context initializer.
 */
package org.cyrovan.framework.logstash.init;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;

/**
 * 监听并设置日志相关配置
 */
public class LogstashApplicationListener implements Ordered, ApplicationListener<ApplicationEnvironmentPreparedEvent> {

    private static final Logger log = LoggerFactory.getLogger(LogstashApplicationListener.class);

    @Override
    public int getOrder() {
        // Listeners with smaller order values run first, so this one runs eleven places after the
        // highest-precedence slot.
        return Ordered.HIGHEST_PRECEDENCE + 11;
    }

    @Autowired(required = false)
    private List<PropertySourceLocator> propertySourceLocators = new ArrayList<>();

    /**
     * Keys that are already set as system properties are left unchanged by setProperty, so a later
     * call does not overwrite earlier values.
     */
    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        //设置logstash服务器地址和服务名
        LogstashInitializer.setProperty(event.getEnvironment());
    }
}
