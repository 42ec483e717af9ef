/*
 * Builds property sources from every injected PropertySourceLocator and pushes them onto the front
 * of the environment. Then copies the Logstash server and application name into system properties.
 * Running at highest precedence lets those properties exist before other initializers.
 */
package org.cyrovan.framework.logstash.init;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.cyrovan.framework.logstash.logging.LogConstants;
import org.cyrovan.framework.util.ObjectUtil;
import org.cyrovan.framework.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.bootstrap.config.BootstrapPropertySource;
import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.cloud.bootstrap.config.SimpleBootstrapPropertySource;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;

/**
 * 设置logstash相关配置，尽可能早，所以设置为Integer.MIN_VALUE
 *
 */
public class LogstashInitializer implements Ordered, ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final Logger log = LoggerFactory.getLogger(LogstashInitializer.class);

    @Override
    public int getOrder() {
        // Initializers with larger order values run after this one.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    /**
     * Stays an empty list when no locator is injected, and the loop then adds nothing.
     */
    @Autowired(required = false)
    private List<PropertySourceLocator> propertySourceLocators = new ArrayList<>();

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        List<PropertySource<?>> composite = new ArrayList<>();
        // Sorts by Ordered or @Order, lowest value first, which fixes the order in which sources
        // are added below.
        AnnotationAwareOrderComparator.sort(propertySourceLocators);
        ConfigurableEnvironment environment = applicationContext.getEnvironment();
        for (PropertySourceLocator locator : this.propertySourceLocators) {
            Collection<PropertySource<?>> source = locator.locateCollection(environment);
            // A locator whose result ObjectUtil reports as empty contributes nothing.
            if (ObjectUtil.isEmpty(source)) {
                continue;
            }
            for (PropertySource<?> p : source) {
                // Enumerable sources keep their key listing through BootstrapPropertySource, and
                // any other source gets the simple wrapper.
                if (p instanceof EnumerablePropertySource) {
                    composite.add(new BootstrapPropertySource<>((EnumerablePropertySource<?>) p));
                } else {
                    composite.add(new SimpleBootstrapPropertySource(p));
                }
            }
        }
        // Each addFirst moves the item ahead of all earlier ones, so the last source collected
        // wins. With sources A then B, the order becomes B, A, then the existing sources.
        composite.forEach(item -> environment.getPropertySources().addFirst(item));
        //设置logstash服务器地址和服务名
        setProperty(environment);
    }

    /**
     * 设置logstash的服务器地址和服务名
     * 从环境里获取: logging.logstash.server 和 spring.application.name
     *
     * @param environment 环境
     */
    public static void setProperty(ConfigurableEnvironment environment) {
        String server = environment.getProperty(LogConstants.LOGSTASH_SERVER);
        // A value already in system properties, for example one passed with -D, is kept, and an
        // empty or missing server value is ignored.
        if (!System.getProperties().containsKey(LogConstants.LOGSTASH_SERVERS_PROPERTY) && StringUtil.isNotEmpty(server)) {
            System.setProperty(LogConstants.LOGSTASH_SERVERS_PROPERTY, server);
        }
        String name = environment.getProperty(LogConstants.APP_NAME);
        // The application name follows the same rule: it is set only when absent and non-empty.
        if (!System.getProperties().containsKey(LogConstants.APP_NAME_PROPERTY) && StringUtil.isNotEmpty(name)) {
            System.setProperty(LogConstants.APP_NAME_PROPERTY, name);
        }
    }
}
