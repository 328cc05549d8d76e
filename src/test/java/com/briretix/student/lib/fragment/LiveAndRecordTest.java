/*
 * Walks the live tab as stu1 against the stub server. It covers the live class list first, then
 * the recorded lessons with paging, pull-to-refresh, row actions and a time filter chosen through
 * SelectTimeActivity, and it checks that stu2 gets no replay switch. Each step waits on the main
 * looper or on waitUntil, because the lists fill from network responses. The same fragment shows
 * the records throughout, so its item count moves from 10 to 13, back to 10 and then to 2, in that
 * order.
 */
package com.briretix.student.lib.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.briretix.student.lib.AppTest;
import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.*;
import com.briretix.util.BriretixProp;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;

public class LiveAndRecordTest extends AppTest {
    private static void later() {
        // 1200 ms of main-looper time lets delayed posts and scroll settling run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void liveFirstThenRecordsPagedRefreshedFilteredAndOpened() throws Exception {
        // Emptied first so the later wait can see the cover URL that the server's response sets.
        BriretixProp.setCover_path("");
        Main main = loginToMain("stu1").get();
        View root = main.getWindow().getDecorView();
        main.findViewById(R.id.nb_live).performClick();
        later();
        LiveAndRecordFragment f = (LiveAndRecordFragment) main.getFragmentManager().findFragmentByTag("tab2");
        ListView lives = main.findViewById(R.id.lv_live);
        waitUntil(() -> lives.getCount() == 2); // the live classes of stu1's two groups
        assertTrue(f.recordFragment.isHidden() && !f.liveClassFragment.isHidden());
        lives.performItemClick(null, 0, 0);
        String url = waitForStarted(main).getStringExtra("liveclassUrl");
        // The class URL is built on the thrift server's static/yxt page with the token and the
        // class info, and myid 101 belongs to the first listed class.
        assertTrue(url, url.startsWith(BriretixProp.getThrift_server() + "static/yxt/?appType=liveclassroom&token="));
        assertTrue(url, url.contains(URLEncoder.encode("\"myid\":101", "utf-8")));

        TextView liveTv = main.findViewById(R.id.liveclass_tv), recordTv = main.findViewById(R.id.record_tv);
        recordTv.performClick();
        waitUntil(() -> !f.recordFragment.isHidden() && f.liveClassFragment.isHidden());
        // The selected toggle is drawn in white and the other one in black.
        assertEquals(main.getResources().getColor(R.color.white), recordTv.getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.black), liveTv.getCurrentTextColor());

        RecyclerView rv = main.findViewById(R.id.recycleView_history);
        waitUntil(() -> rv.getAdapter().getItemCount() == 10);
        // A page holds 10 rows, while the count label shows the total of 13.
        assertEquals("共13节课", text(root, R.id.tv_count));
        waitUntil(() -> BriretixProp.getCover_path().equals("http://127.0.0.1:" + server.getPort() + "/static/cover/"));
        // Gives the rows time to be laid out before the first child is read.
        later();
        View row = rv.getChildAt(0);
        assertEquals("分数的认识", text(row, R.id.textview_title_record));
        assertEquals(View.VISIBLE, row.findViewById(R.id.date_divider).getVisibility());

        row.performClick();
        Intent player = waitForStarted(main);
        assertEquals(p403player_n.class.getName(), player.getComponent().getClassName());
        assertEquals("rf1", player.getStringExtra("P403_COMMON_FILE_ID"));
        row.findViewById(R.id.more_image).performClick();
        // The popup belongs to the record fragment, and its test_reporter entry opens the report
        // view for record r1.
        f.recordFragment.popupWindow.getContentView().findViewById(R.id.test_reporter).performClick();
        Intent report = waitForStarted(main);
        assertEquals("test_reporter", report.getStringExtra("fragment_content"));
        assertEquals("r1", report.getStringExtra("recordId"));

        rv.smoothScrollToPosition(9); // ends idle with the last row shown: the next page is asked for
        later();
        waitUntil(() -> rv.getAdapter().getItemCount() == 13);
        // The refresh listener is read from the private mListener field and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.refresh_history_layout))).onRefresh(); // what a pull ends with
        later();
        // The refresh drops the loaded pages and reloads the first 10 rows.
        waitUntil(() -> rv.getAdapter().getItemCount() == 10);

        main.findViewById(R.id.change_time).performClick();
        Intent select = waitForStarted(main);
        // The record list starts on the month preset and passes its label on unchanged.
        assertEquals("本月", select.getStringExtra("slected_time"));
        // the week preset: the records of the last seven days (r1 3 days ago, r2 6 days ago)
        var picker = Robolectric.buildActivity(SelectTimeActivity.class, select).setup().get();
        picker.findViewById(R.id.tv_week).performClick();
        picker.findViewById(R.id.rl_ok).performClick();
        // The picker's broadcast reloads the list with the week range.
        later();
        waitUntil(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("共2节课", text(root, R.id.tv_count));
        assertEquals("本周", text(root, R.id.tv_time));
    }

    @Test
    public void replayTabHiddenWhenDisabled() {
        Main main = loginToMain("stu2").get();
        main.findViewById(R.id.nb_live).performClick();
        later();
        // For stu2, rl_select, the switch between live classes and records, is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.rl_select).getVisibility());
    }
}
