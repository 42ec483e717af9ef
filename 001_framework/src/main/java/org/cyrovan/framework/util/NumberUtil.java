package org.cyrovan.framework.util;

import cn.hutool.core.convert.Convert;

/**
 * 数字工具
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /**
     * null when the text is no number
     */
    public static Integer getInteger(String value) {
        return Convert.toInt(value, null);
    }

    /**
     * null when the text is no number
     */
    public static Long getLong(String value) {
        return Convert.toLong(value, null);
    }
}
