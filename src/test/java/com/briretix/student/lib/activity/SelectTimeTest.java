/*
 * Drives the time-range picker activity under Robolectric the way the record list opens it, then
 * checks which preset is highlighted and the range broadcast its OK button sends. Each test opens
 * a fresh activity with a preselected label through open, taps presets or the date dialog, and
 * reads the result from the last broadcast the shadow application recorded, via ok. Preset ranges
 * are checked against bounds computed from the test's own clock, within a second, and the custom
 * range is checked exactly for fixed dates in January 2016.
 */
package com.briretix.student.lib.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.briretix.student.lib.AppTest;
import com.briretix.student.lib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.*;

public class SelectTimeTest extends AppTest {
    /**
     * Preset views in the order of the function code each one broadcasts: today 0, week 1, month
     * 2.
     */
    private static final int[] PRESETS = {R.id.tv_today, R.id.tv_week, R.id.tv_month};

    /** As RecordFragment's change_time row starts it, with tv_time's text. */
    private static SelectTimeActivity open(String selected) {
        return Robolectric.buildActivity(SelectTimeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SelectTimeActivity.class).putExtra("slected_time", selected)).setup().get();
    }

    private static int bg(SelectTimeActivity a, int id) {
        // The drawable resource the view's background was inflated from, compared against
        // green_shape for the selected preset and gray_shape for the others.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static List<Intent> sent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    private static Intent ok(SelectTimeActivity a) {
        a.findViewById(R.id.rl_ok).performClick();
        // Only the newest broadcast matters, since earlier steps may have added others to the same
        // recorded list.
        Intent last = sent().get(sent().size() - 1);
        assertEquals("select_time_historylesson", last.getAction());
        assertTrue(a.isFinishing());
        return last;
    }

    @Test
    public void presetsBroadcastTheirRanges() {
        // Expected bounds: today ends at 23:55, the today preset starts at midnight, the week
        // starts seven days before midnight and the month starts 30 days before it.
        Calendar day = Calendar.getInstance();
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 23, 55, 0);
        day.set(Calendar.MILLISECOND, 0);
        long todayEnd = day.getTimeInMillis();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        long m = day.getTimeInMillis();
        day.add(Calendar.DATE, -30);
        long[] starts = {m, m - 7 * 86400000L, day.getTimeInMillis()};
        // Each launch preselects a different preset from the one tapped. For i=0 the month label
        // is opened and tv_month (PRESETS[2]) is asserted green before tv_today is tapped; i=1
        // opens on today and taps week; i=2 opens on week and taps month.
        String[] opened = {"本月", "今日", "本周"};
        for (int i = 0; i < 3; i++) {
            SelectTimeActivity a = open(opened[i]);
            assertEquals(R.drawable.green_shape, bg(a, PRESETS[(i + 2) % 3]));
            // Week and month end at the moment of confirming, so the clock is read just before the
            // tap, while today ends at 23:55.
            long end = i == 0 ? todayEnd : System.currentTimeMillis();
            a.findViewById(PRESETS[i]).performClick();
            for (int id : PRESETS)
                assertEquals(id == PRESETS[i] ? R.drawable.green_shape : R.drawable.gray_shape, bg(a, id));
            Intent range = ok(a);
            assertEquals(i, range.getIntExtra("function", -1));
            // the app keeps the current milliseconds in its start of day
            assertEquals(0, range.getLongExtra("startTime", 0) - starts[i], 999);
            assertEquals(0, range.getLongExtra("endTime", 0) - end, 999);
        }
    }

    private static void pick(int day) {
        // The dialog's layout is walked by position: the first child of the content's first child
        // holds a button row at index 0 and the DatePicker at index 1, and child 2 of that row is
        // the submit button.
        ViewGroup box = (ViewGroup) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ((DatePicker) box.getChildAt(1)).updateDate(2016, 0, day);
        ((ViewGroup) box.getChildAt(0)).getChildAt(2).performClick(); // submit
    }

    @Test
    public void customRangeByPickerAndStartNotBeforeEnd() {
        // The text "2016.1.7-2016.1.8" fills both fields. The start field shows it unpadded as
        // 2016-1-7, while a date picked later is shown zero-padded, as in 2016-01-12.
        SelectTimeActivity a = open("2016.1.7-2016.1.8");
        assertEquals("2016-1-7", ((TextView) a.findViewById(R.id.tv_start_time)).getText().toString());
        pick(9); // the picker opened at once for the start: after the end (8th)
        int count = sent().size();
        // With the start on the 9th and the end still on the 8th, confirming shows the toast and
        // sends nothing, so the broadcast count does not change.
        a.findViewById(R.id.rl_ok).performClick();
        assertEquals("开始时间必须早于结束时间", ShadowToast.getTextOfLatestToast());
        assertEquals(count, sent().size());

        a.findViewById(R.id.layout_finish_time).performClick();
        pick(12);
        assertEquals("2016-01-12", ((TextView) a.findViewById(R.id.tv_finish_time)).getText().toString());
        Intent range = ok(a);
        // A custom range reports function 3; its start is 00:00 of the picked start day and its
        // end is 23:55 of the picked end day.
        assertEquals(3, range.getIntExtra("function", -1));
        assertEquals(new GregorianCalendar(2016, 0, 9).getTimeInMillis(), range.getLongExtra("startTime", 0));
        assertEquals(new GregorianCalendar(2016, 0, 12, 23, 55).getTimeInMillis(), range.getLongExtra("endTime", 0));
    }
}
