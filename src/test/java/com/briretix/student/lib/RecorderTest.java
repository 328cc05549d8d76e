/*
 * Robolectric test of p403recorder_n, the recording screen, from each place that starts it: the
 * lesson tab, the zy tab twice through different bridge calls, and a reply built directly from an
 * intent. recordAndSubmit drives each session: start recording, wait for sound bytes, stop,
 * submit, wait for finish, then tear down and delete the files. After each session the test reads
 * the broadcast that the caller's path sent, and for the reply mode it also reads the activity's
 * result code.
 */
package com.briretix.student.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.briretix.student.lib.activity.p403recorder_n;
import com.briretix.student.lib.fragment.LessFragmentNew;
import com.briretix.student.lib.fragment.ZyFragmentNew;
import com.briretix.student.lib.model.QAListEntity;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class RecorderTest extends AppTest {
    /** Records some sound, submits, and closes the recorder once it has answered its caller. */
    static p403recorder_n recordAndSubmit(ActivityController<p403recorder_n> c) {
        p403recorder_n rec = c.get();
        // Recordings go to the app's external music directory; listFiles on it must not return
        // null, or the loops throw NullPointerException.
        File dir = rec.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        rec.findViewById(R.id.btn_record).performClick();
        // Polls until every file there has bytes; with no files at all the check is already true.
        waitUntil(() -> sounded(dir));
        // The second tap on the same button stops the recording before submit.
        rec.findViewById(R.id.btn_record).performClick();
        rec.findViewById(R.id.btn_submit).performClick();
        waitUntil(rec::isFinishing);
        // Tears the activity down so the next session starts from a fresh controller.
        c.pause().stop().destroy();
        // Clears the recordings so the next session's check sees only the files its own recording
        // writes.
        for (File f : dir.listFiles())
            f.delete();
        return rec;
    }

    /** Every file in dir has bytes: the recording under way has written some sound. */
    static boolean sounded(File dir) {
        for (File f : dir.listFiles())
            if (f.length() == 0)
                return false;
        return true;
    }

    /**
     * Builds the recorder from the intent that a caller started, through create, start and resume.
     */
    static ActivityController<p403recorder_n> open(Intent started) {
        return Robolectric.buildActivity(p403recorder_n.class, started).setup();
    }

    /**
     * Keeps the last matching broadcast by reducing to the second of each pair; returns null if
     * none has this action.
     */
    static Intent last(String action) {
        return shadowOf(AppLike.getAppLike()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void recordingAnswersEachCaller() throws Exception {
        var main = loginToMain("stu1").get();
        ((LessFragmentNew) main.getFragmentManager().findFragmentByTag("tab0")).upimeRecorder("[\"cb\"]");
        var c = open(waitForStarted(main));
        // Submitting before any recording only shows the toast.
        c.get().findViewById(R.id.btn_submit).performClick();
        assertEquals("请先录音", ShadowToast.getTextOfLatestToast());
        recordAndSubmit(c);
        JSONObject data = new JSONObject(last("punch_clock_upime").getStringExtra("punch_clock_data"));
        assertEquals(0, data.getInt("code"));
        assertFalse(data.getJSONObject("obj").getString("id").isEmpty());
        // Counts every action starting with upload_record; one in total means the early submit
        // sent none.
        assertEquals(1, shadowOf(AppLike.getAppLike()).getBroadcastIntents().stream() // nothing sent without a recording
                .filter(i -> i.getAction().startsWith("upload_record")).count());

        main.findViewById(R.id.nb_zy).performClick();
        shadowOf(main.getMainLooper()).idle();
        ZyFragmentNew zy = (ZyFragmentNew) main.getFragmentManager().findFragmentByTag("tab1");
        // The same bridge name on the zy tab ends in an assign_newzy_upime broadcast instead of
        // punch_clock_upime.
        zy.upimeRecorder("[\"cb\"]");
        recordAndSubmit(open(waitForStarted(main)));
        assertNotNull(new JSONObject(last("assign_newzy_upime").getStringExtra("zyUpime")).getJSONObject("obj"));
        zy.publishAnswer("[\"zy7\",\"cb\"]");
        recordAndSubmit(open(waitForStarted(main)));
        assertNotNull(new JSONObject(last("publish_answer_succ").getStringExtra("answer")).getJSONObject("obj"));

        // the player in reply mode starts it for a result with these extras
        QAListEntity qa = new Gson().fromJson("{thread:{id:'t3',dirid:'d3',studentId:1,groupId:1}}", QAListEntity.class);
        // Mode 1 with extra_qa stands for the player's reply mode. The recorder sets RESULT_OK,
        // sends refresh, and sends reply_qa_succ carrying the thread id t3.
        p403recorder_n rec = recordAndSubmit(open(new Intent().putExtra("extra_qa", qa).putExtra("mode", 1)));
        assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
        assertNotNull(last("refresh"));
        assertEquals("t3", new JSONObject(last("reply_qa_succ").getStringExtra("data")).getJSONObject("obj").getString("threadId"));
    }
}
