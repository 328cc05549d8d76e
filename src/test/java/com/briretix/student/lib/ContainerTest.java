/*
 * Tests the container activity, which shows one of several list fragments chosen by intent extras.
 * Each case clicks an entry point, builds the container from the intent that was started, and
 * waits for the StubServer's rows through the open and rows helpers. It also covers a direct
 * test_reporter intent without a title bar, an unknown fragment_content that finishes at once, a
 * search that opens a thread, and the flow through user info, classes and logout.
 */
package com.briretix.student.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.briretix.student.lib.activity.fragmentContainer;
import com.briretix.student.lib.model.QAListEntity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class ContainerTest extends AppTest {
    static Activity open(Intent intent) {
        return Robolectric.buildActivity(fragmentContainer.class, intent).setup().get();
    }

    /** The list once the server's rows have arrived. */
    static ListView rows(Activity a, int id) {
        final ListView lv = a.findViewById(id);
        // An adapter may be set before any data arrives, so the wait needs at least one row and
        // not just an adapter.
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return lv;
    }

    @Test
    public void listKeysShowTheServersRows() {
        var mc = loginToMain("stu1");
        View me = MeTest.me(mc);
        // Each case holds the view to click, the expected screen title and the title field of the
        // first row.
        Object[][] cases = { { R.id.stu_message_bt, "消息", "作业提醒" }, { R.id.user_score_layout, "积分记录", "完成作业" },
                { R.id.rl_week_study, "下周可学", "第一周周报" }, { R.id.rl_my_order, "已完成订单", "英语口语课" },
                { R.id.rl_coupon, "优惠券", "满100减20" } };
        for (Object[] c : cases) {
            me.findViewById((Integer) c[0]).performClick();
            Activity a = open(waitForStarted(mc.get()));
            // Screens with the title bar show their title in tv_container_title, and the others
            // show it in tv_list_title.
            boolean bar = a.findViewById(R.id.rl_container_title).isShown();
            assertEquals(c[1], MeTest.text(a.getWindow().getDecorView(), bar ? R.id.tv_container_title : R.id.tv_list_title));
            ListView lv = rows(a, R.id.lv_list);
            assertEquals(2, lv.getAdapter().getCount());
            assertEquals(c[2], ((Map<?, ?>) lv.getAdapter().getItem(0)).get("title"));
        }
        // as the class records' "test report" opens it
        Activity a = open(new Intent().putExtra("no_title_bar", true).putExtra("fragment_content", "test_reporter")
                .putExtra("recordName", "分数的认识").putExtra("recordId", "r3"));
        assertFalse(a.findViewById(R.id.rl_container_title).isShown());
        assertEquals("分数的认识", MeTest.text(a.getWindow().getDecorView(), R.id.tv_list_title));
        assertEquals(1, rows(a, R.id.lv_list).getAdapter().getCount()); // r3's row only

        // An unknown fragment_content value finishes the container at once.
        assertTrue(open(new Intent().putExtra("fragment_content", "nope")).isFinishing());
    }

    @Test
    public void searchFindsThreadsAndOpensOne() {
        var main = loginToMain("stu1").get();
        main.findViewById(R.id.nb_tutor).performClick();
        // Idling commits the tab switch, so the tab3 fragment's view exists before its search
        // button is clicked.
        shadowOf(main.getMainLooper()).idle();
        main.getFragmentManager().findFragmentByTag("tab3").getView().findViewById(R.id.search).performClick();
        Activity a = open(waitForStarted(main));
        ((EditText) a.findViewById(R.id.et_search_keyword)).setText("英语");
        a.findViewById(R.id.bt_search).performClick();
        ListView lv = rows(a, R.id.lv_search);
        assertEquals(2, lv.getAdapter().getCount());
        // Tapping the first result must open the detail screen for thread t13.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        QAListEntity qa = (QAListEntity) waitForStarted(a).getSerializableExtra("qa_list_detail");
        assertEquals("t13", qa.getThread().getId());
    }

    @Test
    public void userInfoClassesAndLogOut() {
        var mc = loginToMain("stu1");
        View me = MeTest.me(mc);
        me.findViewById(R.id.user_img).performClick();
        // Main is paused while the info screen is on top, so the later resume acts as returning to
        // it.
        mc.pause();
        Activity a = open(waitForStarted(mc.get()));
        ((EditText) a.findViewById(R.id.et_user_info_name)).setText("张大明");
        a.findViewById(R.id.bt_user_info_save).performClick();
        waitUntil(a::isFinishing);
        assertEquals("张大明", AppLike.getAppLike().getName());
        mc.resume(); // back on 我的, which also asks the server for the user's info again
        assertEquals("张大明", MeTest.text(me, R.id.user_name));
        waitUntil(() -> RecorderTest.last("get_user_info").getStringExtra("get_user_info").contains("张大明"));

        me.findViewById(R.id.rl_my_class).performClick();
        ListView lv = rows(open(waitForStarted(mc.get())), R.id.lv_class);
        assertEquals(2, lv.getAdapter().getCount());
        // Items in this list are plain class names, unlike the map rows in the other lists.
        assertEquals("三年级数学一班", lv.getAdapter().getItem(0));

        me.findViewById(R.id.stu_set_bt).performClick();
        open(waitForStarted(mc.get())).findViewById(R.id.bt_logout).performClick();
        assertEquals("", AppLike.getAppLike().getPwdMd5());
        assertEquals(-1, AppLike.getAppLike().getLastLoginOrgid());
        // Main is only seen as finishing after the looper has run, hence the idle before the
        // check.
        shadowOf(mc.get().getMainLooper()).idle();
        assertTrue(mc.get().isFinishing());
        assertTrue(shadowOf(mc.get()).getNextStartedActivity().getComponent().getClassName().endsWith(".Login"));
    }
}
