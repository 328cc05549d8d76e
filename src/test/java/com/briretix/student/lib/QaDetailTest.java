/*
 * One Robolectric test of qaDetail, the screen that lists a question thread's answers: it checks
 * the answers are listed newest first, that tapping one opens the player on its file, and that 追问
 * on an older answer starts the player with that file, the thread and answered=true, then finishes
 * the detail screen.
 */
package com.briretix.student.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.briretix.student.lib.activity.p403player_n;
import com.briretix.student.lib.activity.qaDetail;
import com.briretix.student.lib.model.QAListEntity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

public class QaDetailTest extends QaBase {
    @Test
    public void answersNewestFirstOpenThePlayer() {
        openTutor("stu1");
        qaDetail d = detail(0); // t14: f1401 (张小明) then f1402 (李老师) on the server
        PullToRefreshListView l = d.findViewById(R.id.lv_qa_detail);
        // The server order is f1401 then f1402, and the list shows them reversed: row 0 is the
        // later answer.
        assertEquals("李老师", text(row(l, 0), R.id.qa_detail_name));
        assertEquals("张小明", text(row(l, 1), R.id.qa_detail_name));

        Intent p = tap(d, l, 0);
        assertEquals(p403player_n.class.getName(), p.getComponent().getClassName());
        // A plain tap passes the file id as P403_URL. 追问 below passes it as P403_COMMON_FILE_ID,
        // together with the thread.
        assertEquals("f1402", p.getStringExtra(p403player_n.P403_URL));

        row(l, 1).findViewById(R.id.zhuiwen).performClick();
        p = waitForStarted(d);
        assertEquals("f1401", p.getStringExtra(p403player_n.P403_COMMON_FILE_ID));
        assertEquals("t14", ((QAListEntity) p.getSerializableExtra(p403player_n.EXTRA_QA)).getThread().getId());
        assertTrue(p.getBooleanExtra("answered", false));
        assertTrue(d.isFinishing());
    }
}
