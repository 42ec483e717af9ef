/*
 * Hands MD5 hex digests to Hutool, giving a 32- or 16-character lowercase string for a text input.
 */
package org.cyrovan.framework.util;

/**
 * 摘要工具
 */
public final class DigestUtil {

    private DigestUtil() {
    }

    /**
     * 32位小写MD5
     */
    public static String md5Hex(String data) {
        return cn.hutool.crypto.digest.DigestUtil.md5Hex(data);
    }

    /**
     * 16位小写MD5, the middle of the 32
     */
    public static String md5Hex16(String data) {
        return cn.hutool.crypto.digest.DigestUtil.md5Hex16(data);
    }
}
