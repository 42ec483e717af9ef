package org.cyrovan.framework.logstash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.cyrovan.framework.logstash.init.LogstashInitializer;
import org.cyrovan.framework.logstash.logging.LogstashEncoder;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.mock.env.MockEnvironment;

class LogstashTest {

    /** A config source of the bootstrap context, as a config server would be. */
    public static class ConfigSourceLocator implements PropertySourceLocator {
        @Override
        public PropertySource<?> locate(Environment environment) {
            return new MapPropertySource("config-server",
                    Collections.singletonMap("logging.logstash.server", "config-host:5044"));
        }
    }

    @SpringBootConfiguration
    static class App {
    }

    private static ConfigurableApplicationContext start(String name) {
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE)
                .properties("spring.application.name=" + name).run();
    }

    @Test
    void loggingSettingsBecomeSystemPropertiesAtStart() {
        System.clearProperty("LOGSTASH_SERVER");
        System.clearProperty("APP_NAME");
        try (ConfigurableApplicationContext context = start("shop")) {
            assertEquals("shop", System.getProperty("APP_NAME"));
            assertEquals("config-host:5044", System.getProperty("LOGSTASH_SERVER"));
        }
        // a system property already set wins; an empty value sets nothing
        try (ConfigurableApplicationContext context = start("other")) {
            assertEquals("shop", System.getProperty("APP_NAME"));
        }
        System.clearProperty("LOGSTASH_SERVER");
        LogstashInitializer.setProperty(new MockEnvironment().withProperty("logging.logstash.server", ""));
        assertNull(System.getProperty("LOGSTASH_SERVER"));
    }

    @Test
    void encoderWritesTheLayoutTextOnly() {
        LoggerContext context = new LoggerContext();
        PatternLayout layout = new PatternLayout();
        layout.setContext(context);
        layout.setPattern("%level %logger %msg;");
        layout.start();
        LogstashEncoder<ILoggingEvent> encoder = new LogstashEncoder<>(layout);
        encoder.setContext(context);
        encoder.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStreamAppender<ILoggingEvent> appender = new OutputStreamAppender<>();
        appender.setContext(context);
        appender.setEncoder(encoder);
        appender.setOutputStream(out);
        appender.start();
        Logger logger = context.getLogger("shop");
        logger.addAppender(appender);

        logger.info("hello {}", "world");
        logger.warn("bye");
        appender.stop();
        assertEquals("INFO shop hello world;WARN shop bye;", out.toString());
    }
}
