/*
 * Hands emptiness and blank checks to Hutool and formats text with java.text.MessageFormat.
 */
package org.cyrovan.framework.util;

import cn.hutool.core.util.StrUtil;

import java.text.MessageFormat;

/**
 * 字符串工具
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(CharSequence str) {
        return StrUtil.isEmpty(str);
    }

    public static boolean isNotEmpty(CharSequence str) {
        return StrUtil.isNotEmpty(str);
    }

    public static boolean isBlank(CharSequence str) {
        return StrUtil.isBlank(str);
    }

    /**
     * 格式化内容, placeholders are {0}, {1}...: ("[{0}] : {1}", "a", "b") gives "[a] : b"
     */
    public static String formatContent(String pattern, Object... args) {
        // MessageFormat treats a single quote as an escape, so "it's {0}" drops the quote and
        // leaves {0} unfilled; write '' for a literal quote.
        return MessageFormat.format(pattern, args);
    }
}
