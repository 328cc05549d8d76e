/*
 * One Robolectric test of answering with a quoted file. A teacher opens the player on thread t14's
 * 追问 and taps quote, which starts the collection screen and finishes the player. Picking an item
 * finishes the collection, sends one refresh broadcast, and makes that file the thread's newest
 * answer.
 */
package com.briretix.student.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.briretix.student.lib.activity.QuoteCollectionAcvity;
import com.briretix.student.lib.activity.p403player_n;
import com.briretix.student.lib.activity.qaDetail;

import org.junit.Test;
import org.robolectric.Robolectric;

public class QuoteTest extends QaBase {
    @Test
    public void quotedFileAnswersTheQuestion() {
        openTutor("tea1");
        p403player_n p = player(zhuiwen(1)); // t14
        // The quote tap starts QuoteCollectionAcvity, built here from the started intent.
        p.findViewById(R.id.quote).performClick();
        QuoteCollectionAcvity q = Robolectric.buildActivity(QuoteCollectionAcvity.class, waitForStarted(p)).setup().get();
        assertTrue(p.isFinishing());
        ListView l = q.findViewById(R.id.lv_collection);
        // The test waits for exactly three list entries before reading position 1.
        waitUntil(() -> l.getCount() == 3);
        assertEquals("周长公式讲解", l.getItemAtPosition(1));
        l.performItemClick(null, 1, 1);
        waitUntil(q::isFinishing);
        // Exactly one refresh broadcast is sent for the pick.
        assertEquals(1, sent("refresh").size());
        // the file is now the thread's newest answer
        qaDetail d = detail(1);
        assertEquals("cf2", tap(d, d.findViewById(R.id.lv_qa_detail), 0).getStringExtra(p403player_n.P403_URL));
    }
}
