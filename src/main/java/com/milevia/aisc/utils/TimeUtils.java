/*
 * Formats epoch milliseconds as strings in the device's default time zone; every helper goes
 * through format.
 */
package com.milevia.aisc.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * 当前时间，精确到毫秒，可用作文件名，例: 20240105143012345
     */
    public static String getTime() {
        return format("yyyyMMddHHmmssSSS", System.currentTimeMillis());
    }

    /**
     * 当前时间，道闸synctime命令的长时间格式，例: 2024-01-05 14:30:12
     */
    public static String getDateTime() {
        return longToDate(System.currentTimeMillis());
    }

    /**
     * 当前日期，用作OSS目录名，例: 2024-01-05
     */
    public static String getDate() {
        return format("yyyy-MM-dd", System.currentTimeMillis());
    }

    public static String longToDate(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    private static String format(String pattern, long time) {
        // Creates a new SimpleDateFormat per call, so no instance is shared between calls or
        // threads; SimpleDateFormat keeps mutable state while formatting.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }
}
