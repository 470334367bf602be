/*
 * Joins the keys with commas and returns the lowercase MD5 hex, so [a, b] and the single key "a,b"
 * give the same digest.
 */
package cn.mirevo.pay.common.utils;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class HashUtils {

    private HashUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * 多个key合成一个摘要
     */
    public static String hash(List<String> keys) {
        return DigestUtils.md5Hex(String.join(",", keys));
    }
}
