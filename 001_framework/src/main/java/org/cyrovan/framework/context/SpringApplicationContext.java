package org.cyrovan.framework.context;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;

/**
 * 静态访问Spring容器，由自动配置注册为Bean
 */
public class SpringApplicationContext implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * null when the context is not started or holds no such bean
     */
    public static <T> T getBean(Class<T> clazz) {
        try {
            return context == null ? null : context.getBean(clazz);
        } catch (BeansException e) {
            return null;
        }
    }

    /**
     * null when the context is not started or holds no such bean
     */
    public static Object getBean(String name) {
        try {
            return context == null ? null : context.getBean(name);
        } catch (BeansException e) {
            return null;
        }
    }

    public static void publishEvent(ApplicationEvent event) {
        if (context != null) {
            context.publishEvent(event);
        }
    }
}
