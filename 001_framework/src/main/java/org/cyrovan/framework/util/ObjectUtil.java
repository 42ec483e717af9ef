package org.cyrovan.framework.util;

/**
 * 对象工具
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * null, an empty string, collection, map or array
     */
    public static boolean isEmpty(Object obj) {
        return cn.hutool.core.util.ObjectUtil.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean isNotNull(Object obj) {
        return obj != null;
    }
}
