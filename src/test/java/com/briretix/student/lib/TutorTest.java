/*
 * Robolectric test of the 辅导 list in Main. It covers paging by scroll and by pull, including
 * requests that overlap, deletion through the row menu, the search and ask entries, opening a
 * question, and the toast shown when the server is gone. flush waits on the DataService's in-order
 * answers, so each assertion sees every earlier request's result.
 */
package com.briretix.student.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.briretix.student.lib.activity.ask;
import com.briretix.student.lib.activity.qaDetail;
import com.briretix.student.lib.model.QAListEntity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TutorTest extends QaBase {
    /**
     * Opens row 0's menu, taps delete in the popup, then taps the given dialog button; flush waits
     * for any request that follows.
     */
    private void delete(int okOrCancel) {
        row(list, 0).findViewById(R.id.more_image).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(okOrCancel).performClick();
        flush();
    }

    @Test
    public void listPagesDeletesAndOpens() {
        openTutor("stu1");
        assertEquals("平均数应用题", text(row(list, 0), R.id.qa_topic));
        assertEquals("暑期英语提高班", text(row(list, 1), R.id.qa_group));
        // load more, then pull before its answer: only the new first page is listed
        ListView l = list.getRefreshableView();
        // The arguments are first visible 0, visible 11 and total 12, so the list's end is in
        // view; state 0 is SCROLL_STATE_IDLE, which triggers loading the next page.
        list.onScroll(l, 0, 11, 12);
        list.onScrollStateChanged(l, 0);
        // The pull comes before the load-more answer, and only the pull's page of 10 remains.
        pull();
        flush();
        assertEquals(10, rows(list).getCount());
        assertEquals("平均数应用题", text(row(list, 0), R.id.qa_topic));
        // load more twice while the first is loading: one page from offset 10
        for (int k = 0; k < 2; k++) {
            list.onScroll(l, 0, 11, 12);
            list.onScrollStateChanged(l, 0);
        }
        flush();
        assertEquals(14, rows(list).getCount());
        assertEquals("分数加法怎么通分？", text(row(list, 13), R.id.qa_topic));

        // Cancel leaves all 14 rows.
        delete(R.id.confirm_cancel);
        assertEquals(14, rows(list).getCount());
        delete(R.id.confirm_ok);
        flush(); // reloads ceil(14/10)*10 = 20 rows: all 13 left
        assertEquals(13, rows(list).getCount());
        assertEquals("英语单词 because 的用法", text(row(list, 0), R.id.qa_topic));

        pull();
        flush();
        assertEquals(10, rows(list).getCount());

        // Search opens a container with fragment_content qa_search, and ask starts the ask screen.
        main.findViewById(R.id.search).performClick();
        assertEquals("qa_search", waitForStarted(main).getStringExtra("fragment_content"));
        main.findViewById(R.id.tv_ask).performClick();
        assertEquals(ask.class.getName(), waitForStarted(main).getComponent().getClassName());
        // Row 2 opens qaDetail with that row's thread, t11, as the qa_list_detail extra.
        Intent d = tap(main, list, 2);
        assertEquals(qaDetail.class.getName(), d.getComponent().getClassName());
        assertEquals("t11", ((QAListEntity) d.getSerializableExtra("qa_list_detail")).getThread().getId());

        // With the server stopped, a pull ends in the network-error toast.
        server.stop();
        pull();
        waitUntil(() -> main.getString(R.string.dialog_content_network_err).equals(ShadowToast.getTextOfLatestToast()));
    }
}
