/*
 * isBlank treats null, empty and whitespace-only strings as blank by trimming first.
 */
package com.tencent.street;

public final class StringUtils {

    public static boolean isBlank(String s) {
        return ((s == null) || (s.trim().length() == 0));
    }
}
