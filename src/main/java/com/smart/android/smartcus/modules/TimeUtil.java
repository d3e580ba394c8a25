package com.smart.android.smartcus.modules;

import java.util.Calendar;

/**
 * Times of the records (milliseconds since the epoch) as the lists show them: "今天 HH:mm",
 * "昨天 HH:mm", "MM-dd HH:mm" within this year, otherwise "yyyy-MM-dd HH:mm".
 */
public class TimeUtil {

    public static String getTimeStr(long time) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long start = today.getTimeInMillis();
        long day = 24 * 60 * 60 * 1000L;

        if (time >= start && time < start + day) {
            return "今天 " + Utility.myConvertLongToDate(time, "HH:mm");
        }
        if (time >= start - day && time < start) {
            return "昨天 " + Utility.myConvertLongToDate(time, "HH:mm");
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return Utility.myConvertLongToDate(time, "MM-dd HH:mm");
        }
        return Utility.myConvertLongToDate(time, "yyyy-MM-dd HH:mm");
    }
}
