/*
 * Static helpers that turn null into empty text and format Date values or epoch times using the
 * device's default locale and time zone. The millisecond and second variants both end in
 * formatDate, which builds a new SimpleDateFormat on each call, so concurrent callers share no
 * formatter state.
 */
package com.dr.culturalglory.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 常用工具
 */
public class CommonUtil {

    /**
     * 空值转为空字符串
     *
     * @param o 任意值
     * @return null 时为 ""，否则为 toString()
     */
    public static String removeNull(Object o) {
        if (o == null) {
            return "";
        }
        return o.toString();
    }

    /**
     * 毫秒时间转为 yyyy-MM-dd HH:mm
     */
    public static String timeToString(long millis) {
        return formatDate(new Date(millis), "yyyy-MM-dd HH:mm");
    }

    /**
     * 秒时间转为 yyyy-MM-dd HH:mm
     */
    public static String timeToStringMin(long seconds) {
        // 1000L forces long arithmetic; 1500000000 seconds becomes 1500000000000 ms, which an int
        // multiplication would overflow.
        return timeToString(seconds * 1000L);
    }

    /**
     * 按格式输出日期
     */
    public static String formatDate(Date date, String pattern) {
        // A null date gives an empty string instead of an exception.
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(date);
    }

    /**
     * 当前日期 yyyy-MM-dd
     */
    public static String getNowTimeDay() {
        return formatDate(new Date(), "yyyy-MM-dd");
    }

    /**
     * 当前时间 HH:mm
     */
    public static String getNowTimeHM() {
        return formatDate(new Date(), "HH:mm");
    }
}
