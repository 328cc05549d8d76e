/*
 * Runs the ask screen against the StubServer. A submit with no topic only shows a toast and
 * records no ask_succ or ask_fail. A submit with a group and a topic closes the screen, records
 * one refresh, and puts the new thread at the top of the list with its group.
 */
package com.briretix.student.lib;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.briretix.student.lib.activity.ask;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AskTest extends QaBase {
    @Test
    public void askAddsTheThreadAndRefreshesTheList() {
        ask a = openAsk("stu1");
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals(a.getString(R.string.scr_topic_empty), ShadowToast.getTextOfLatestToast());
        flush();
        assertEquals(0, sent("ask_succ").size() + sent("ask_fail").size());

        choose(chooseClass(a), 0);
        ((EditText) a.findViewById(R.id.et_topic)).setText(" 分数怎么比大小 ");
        a.findViewById(R.id.btn_submit).performClick();
        waitUntil(a::isFinishing);
        assertEquals(1, sent("refresh").size());
        // 辅导 reloads on refresh: the new thread comes first, in the chosen group
        waitUntil(() -> "分数怎么比大小".equals(text(row(list, 0), R.id.qa_topic)));
        assertEquals("三年级数学一班", text(row(list, 0), R.id.qa_group));
    }
}
