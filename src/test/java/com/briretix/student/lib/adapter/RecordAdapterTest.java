/*
 * Feeds RecordAdapter four records that Gson parses from a hand-built history response, then
 * checks row by row the title truncation, the duration text and the date divider. Each position is
 * bound into a newly created holder, so no view state carries over from one row to the next. The
 * expected dates are formatted from the same calendars the rows were built from.
 */
package com.briretix.student.lib.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briretix.student.lib.AppTest;
import com.briretix.student.lib.R;
import com.briretix.student.lib.model.HistoryClassEntity;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RecordAdapterTest extends AppTest {
    /**
     * Thirty characters repeated, minus the first one. A 30-character title is cut to these 29
     * plus "...", while a 29-character title is shown whole.
     */
    private static final String D29 = "一二三四五六七八九十".repeat(3).substring(1); // 29 characters

    private static String row(Calendar c, int hour, String desc, int duration) {
        // This changes the caller's calendar, so the two today rows at 10 and 8 o'clock share one
        // date, and day() later formats that same date.
        c.set(Calendar.HOUR_OF_DAY, hour);
        return "{\"_id\":\"r\",\"shortDesc\":\"" + desc + "\",\"createTime\":" + c.getTimeInMillis()
                + ",\"duration\":" + duration + ",\"fileCommon\":{}},";
    }

    private static String day(Calendar c, String pattern) {
        return new SimpleDateFormat(pattern + "EEEE", Locale.CHINA).format(c.getTime()); // e.g. 05.06星期一
    }

    @Test
    public void durationsTitlesAndDateDividers() {
        Calendar today = Calendar.getInstance(), otherDay = Calendar.getInstance(), lastYear = Calendar.getInstance();
        // Day 1 of the year, or day 2 when today is day 1, so this row falls in the current year
        // but never on today's date.
        otherDay.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR) == 1 ? 2 : 1); // this year, not today
        lastYear.add(Calendar.YEAR, -1);
        // Rows in adapter order with their durations: 3599 s gives 59分59秒 with no hours, 7380 s
        // gives 2 h 3 min 0 s, 3600 s is exactly 1 h, and 60 s gives 1分0秒, also without hours.
        String json = "{\"code\":0,\"total\":4,\"rs\":[" + row(today, 10, D29 + "十", 3599) + row(today, 8, D29, 7380)
                + row(otherDay, 9, "短", 3600) + row(lastYear, 9, "短", 60) + "]}";
        Context ctx = RuntimeEnvironment.getApplication();
        RecordAdapter adapter = new RecordAdapter(ctx);
        adapter.setData(new Gson().fromJson(json, HistoryClassEntity.class).getRs());
        // A divider heads the first row of each date and shows month, day and weekday; for a
        // record from another year the year is placed in front.
        String[][] expected = {
                {D29 + "...", "59分59秒", day(today, "MM.dd")},
                {D29, "2时3分0秒", null}, // same day as the row above: no divider
                {"短", "1时0分0秒", day(otherDay, "MM.dd")},
                {"短", "1分0秒", day(lastYear, "yyyy.MM.dd")}};
        for (int i = 0; i < expected.length; i++) {
            RecordAdapter.ItemViewHolder holder = (RecordAdapter.ItemViewHolder) adapter.onCreateViewHolder(new FrameLayout(ctx), 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals(expected[i][0], text(holder.itemView, R.id.textview_title_record));
            assertEquals(expected[i][1], text(holder.itemView, R.id.tv_duration));
            assertEquals(expected[i][2] == null ? View.GONE : View.VISIBLE, holder.dateTv.getVisibility());
            if (expected[i][2] != null)
                assertEquals(expected[i][2], holder.dateTv.getText().toString());
        }
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
