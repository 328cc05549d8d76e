/*
 * Formats and parses times with SimpleDateFormat in the default locale and time zone, counts the
 * days in a month with Calendar, and names a weekday from the app's week_names array. Each call
 * builds its own formatter or Calendar, so these static methods share no state.
 */
package com.briretix.util;

import android.content.Context;

import com.briretix.student.lib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    public static final String formatStringYMD = "yyyy-MM-dd";
    public static final String formatStringMD_point = "MM.dd";
    public static final String formatStringYMDd = "yyyy.MM.dd";
    public static final String formatStringYMDHM_POINT = "yyyy.MM.dd HH:mm";

    public static String format(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
    }

    /**
     * "yyyy-M-d HH:mm:ss" 转毫秒，解析失败返回 0
     */
    public static long dateToStamp(String date) {
        try {
            // Single-digit month and day fields are accepted, as in "2020-3-5 08:00:00". Two-digit
            // fields such as "2020-03-05 08:00:00" parse too.
            return new SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.getDefault()).parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 某月的天数，month 为 1..12
     */
    public static int getDayOfMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        // clear() resets the time of day and the other fields, so only the year and month set on
        // the next line decide the result. Calendar months start at 0, hence month - 1. February
        // 2024 gives 29 and February 2023 gives 28.
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * prefix + 星期几
     */
    public static String getWeek(Context context, long ms, String prefix) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // DAY_OF_WEEK: 周日=1 … 周六=7；数组从星期一开始
        int index = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        return prefix + context.getResources().getStringArray(R.array.week_names)[index];
    }
}
