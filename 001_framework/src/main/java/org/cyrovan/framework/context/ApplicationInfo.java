/*
 * Tells whether the prod profile is active, reading the Environment from the static Spring
 * context.
 */
package org.cyrovan.framework.context;

import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

/**
 * 当前服务的运行信息
 */
public final class ApplicationInfo {

    /** 正式环境的profile */
    public static final String RELEASED_PROFILE = "prod";

    private ApplicationInfo() {
    }

    /**
     * 是否为正式(生产)服务: the profile prod is active
     */
    public static boolean isReleased() {
        Environment environment = SpringApplicationContext.getBean(Environment.class);
        // Before the context is set, getBean gives null, so the answer is false instead of an
        // exception.
        return environment != null && environment.acceptsProfiles(Profiles.of(RELEASED_PROFILE));
    }
}
