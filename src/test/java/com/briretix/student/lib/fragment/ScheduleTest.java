/*
 * Checks the schedule page reached from the user tab: which days of the month the calendar marks,
 * the class list for today, tapped days with and without classes, and month changes through the
 * arrows. The stub server is restarted on the same port with a copy of its sample data that adds
 * one evening class on the month's last day, so the marked set always includes that day. Expected
 * marks and counts come from offsets through marked, and tap turns days and arrows into touch
 * coordinates.
 */
package com.briretix.student.lib.fragment;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.briretix.student.lib.AppTest;
import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.*;
import com.briretix.student.lib.view.CustomCalendar;
import com.briretix.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

public class ScheduleTest extends AppTest {
    // stu1's classes in the sample data, in days from today; the last one is added below
    private final int[] offsets = {-20, -12, -7, -2, 0, 0, 1, 3, 8, 15, 0};

    private Set<String> marked(int monthDelta) {
        // The first of the month, shifted by monthDelta, so the next month is reached correctly
        // even from day 31.
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, monthDelta);
        // A sorted set, so offsets that land on the same day, such as the two zeros, are counted
        // once.
        Set<String> days = new TreeSet<>();
        for (int o : offsets) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, o);
            if (c.get(Calendar.MONTH) == month.get(Calendar.MONTH) && c.get(Calendar.YEAR) == month.get(Calendar.YEAR))
                days.add(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        }
        return days;
    }

    /** A tap on the day as CustomCalendar draws it (dp: title 48, weeks 32, rows 44), or on an arrow (0 left, -1 right). */
    private static void tap(CustomCalendar cal, int day) {
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Zero-based grid cell with Sunday in column 0. For a month starting on a Wednesday
        // (DAY_OF_WEEK 4), day 10 gives cell 12, which is column 5, row 1.
        int cell = first.get(Calendar.DAY_OF_WEEK) - 2 + day;
        float d = cal.getResources().getDisplayMetrics().density, w = cal.getWidth();
        float x = day == 0 ? 8 : day < 0 ? w - 8 : (cell % 7 + 0.5f) * w / 7;
        // Rows start at 80 dp, below the 48 dp title and the 32 dp week names, so cell 12 is
        // tapped at 80 + 1.5 × 44 = 146 dp. The arrows sit at half the title height, 24 dp, and 8
        // px in from either edge.
        float y = day <= 0 ? 24 * d : (80 + (cell / 7 + 0.5f) * 44) * d;
        cal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void monthMarkedTodayListedOtherDaysAndMonths() throws Exception {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_MONTH), last = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The offset of the added class, so that marked(0) includes the month's last day.
        offsets[10] = last - today;
        // a data-file copy with one more class on the month's last day, in the evening
        File copy = File.createTempFile("schedule", ".json");
        copy.deleteOnExit();
        Files.writeString(copy.toPath(), Files.readString(new File("stubs/server/sample-data.json").toPath()).replace("\"schedule\": [",
                "\"schedule\": [{\"groupId\": 1, \"topic\": \"末\", \"day_offset\": " + offsets[10] + ", \"hour\": 20, \"minute\": 0, \"minutes\": 45},"));
        int port = server.getPort();
        // Reusing the port keeps addresses already built from it valid while the server now serves
        // the copy.
        server.stop();
        server = StubServer.start(port, copy.getPath());

        Main main = loginToMain("stu1").get();
        main.findViewById(R.id.nb_user).performClick();
        waitUntil(() -> main.findViewById(R.id.rl_schedule) != null);
        main.findViewById(R.id.rl_schedule).performClick();
        Intent intent = waitForStarted(main);
        assertEquals("my_schedule", intent.getStringExtra("fragment_content"));
        fragmentContainer c = Robolectric.buildActivity(fragmentContainer.class, intent).setup().get();
        ScheduleFragment f = (ScheduleFragment) c.getFragmentManager().findFragmentById(R.id.fl_container);
        RecyclerView rv = c.findViewById(R.id.recycleView);
        waitUntil(() -> !f.dateList.isEmpty());
        assertEquals(marked(0), new TreeSet<>(f.dateList));
        // Two classes fall on today, and the added class makes three when today is the month's
        // last day.
        assertEquals(today == last ? 3 : 2, rv.getAdapter().getItemCount());

        // other is a day that is not today: the last day, or two days before it when today is the
        // last day. free is the first day of the month with no mark.
        int other = today == last ? last - 2 : last, free = 1;
        while (marked(0).contains(String.format("%1$tY-%1$tm-%2$02d", now, free))) free++;
        tap(f.myCalendar, other);
        assertEquals(String.format("%1$tY-%1$tm-%2$02d", now, other), f.myCalendar.getCurrrentTime());
        int count = 0;
        // The expected rows for the tapped day are the offsets equal to its distance from today.
        for (int o : offsets) count += o == other - today ? 1 : 0;
        assertEquals(count, rv.getAdapter().getItemCount());
        tap(f.myCalendar, free);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, c.findViewById(R.id.no_data_rl).getVisibility());
        assertEquals("当天没有课程", ((TextView) c.findViewById(R.id.no_data_tv)).getText().toString());

        // -1 taps the right arrow, so the marks switch to next month's; the tap with 0 on the left
        // arrow brings back this month's marks.
        tap(f.myCalendar, -1);
        waitUntil(() -> new TreeSet<>(f.dateList).equals(marked(1)));
        tap(f.myCalendar, 0);
        waitUntil(() -> new TreeSet<>(f.dateList).equals(marked(0)));
    }
}
