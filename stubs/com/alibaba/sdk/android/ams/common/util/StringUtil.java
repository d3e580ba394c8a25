// Stand-in for the Aliyun AMS common StringUtil (not served by any registry here): the one check the app calls.
package com.alibaba.sdk.android.ams.common.util;

public class StringUtil {

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
