package org.cyrovan.framework.util;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * 切面工具
 */
public final class AspectUtil {

    private AspectUtil() {
    }

    /**
     * Declaring class, name and parameter types, so each method of each class has its own.
     */
    public static String getMethodName(JoinPoint point) {
        return point.getSignature().toLongString();
    }

    public static Method getMethod(JoinPoint point) {
        return ((MethodSignature) point.getSignature()).getMethod();
    }
}
