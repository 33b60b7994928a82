/*
 * isEmpty treats null and a zero-length string alike; whitespace counts as content.
 */
package com.tencent.mapapi.search;

public final class StringUtils {
    /**
     * null或空串
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
