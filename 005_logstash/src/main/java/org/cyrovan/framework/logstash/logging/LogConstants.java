/*
 * Pairs each Spring environment key with the system property name that
 * LogstashInitializer.setProperty copies its value into.
 */
package org.cyrovan.framework.logstash.logging;

/**
 * 日志相关配置
 */
public final class LogConstants {

    private LogConstants() {

    }

    public static final String APP_NAME = "spring.application.name";

    public static final String APP_NAME_PROPERTY = "APP_NAME";

    public static final String LOGSTASH_SERVER = "logging.logstash.server";

    public static final String LOGSTASH_SERVERS_PROPERTY = "LOGSTASH_SERVER";

}
