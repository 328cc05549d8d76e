/*
 * Robolectric tests of p403player_n, the WebView player screen. Tests either reach it the way a
 * user would, from the tutoring list through qaDetail, or build it directly from an Intent, and
 * then inspect the URL the WebView loads. The tests call the JavaScript bridge object that the
 * player registers as "p403", and they check the reply bar, which appears only after the page
 * finishes loading. The group checks for asking again and for replying go through the reply
 * button: the button either starts the recorder or raises a refusal dialog.
 */
package com.briretix.student.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.briretix.student.lib.activity.p403player_n;
import com.briretix.student.lib.activity.p403recorder_n;
import com.briretix.student.lib.activity.qaDetail;
import com.briretix.util.BriretixProp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class PlayerTest extends QaBase {
    /**
     * Builds and sets up a fresh player for the intent and returns the first URL its WebView
     * loaded.
     */
    private static String url(Intent i) {
        return shadowOf(web(Robolectric.buildActivity(p403player_n.class, i).setup().get())).getLastLoadedUrl();
    }

    /**
     * Waits for a dialog whose alert text is the given string resource, not just for any dialog.
     */
    private static void replyRefused(p403player_n p, int message) {
        p.findViewById(R.id.reply).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && p.getString(message).equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alert_content)));
    }

    /**
     * The answer's player carries only a file id, so its URL has fileId and no progress. A direct
     * intent adds lastProgress, defaulting to 0, and a dirId when one is given.
     */
    @Test
    public void urlFromExtrasAndPageBridge() throws Exception {
        openTutor("stu1");
        qaDetail d = detail(0);
        p403player_n p = player(tap(d, d.findViewById(R.id.lv_qa_detail), 0));
        // Each expected URL is base, then the extra parameters, then ver; for example
        // "fileId=rf1&dirId=d1&lastProgress=30" sits between them.
        String base = BriretixProp.getNPlayUrl() + "?withoutC=1&appType=player&noUser=1&token="
                + AppLike.getAppLike().getEncodeToken() + "&", ver = "&androidVersion=" + BriretixProp.getApp_ver();
        assertEquals(base + "fileId=f1402" + ver, shadowOf(web(p)).getLastLoadedUrl());
        assertEquals(View.GONE, p.findViewById(R.id.ll_bt).getVisibility()); // not a QA: no reply
        Intent i = new Intent(p, p403player_n.class).putExtra(p403player_n.P403_COMMON_FILE_ID, "rf1");
        assertEquals(base + "fileId=rf1&lastProgress=0" + ver, url(i));
        i.putExtra(p403player_n.P403_COMMON_FILE_DIRID, "d1").putExtra(p403player_n.P403_LAST_PROGRESS, 30);
        assertEquals(base + "fileId=rf1&dirId=d1&lastProgress=30" + ver, url(i));
        assertEquals(base + "list=[1]" + ver, url(new Intent(p, p403player_n.class).putExtra(p403player_n.P403_LIST, "[1]")));

        // The object registered under "p403" is the player activity itself, so its bridge methods
        // run on the same instance.
        p403player_n js = (p403player_n) shadowOf(web(p)).getJavascriptInterface("p403");
        // The info string is user name, "@", app version, "/", OEM.
        assertEquals("stu1@" + BriretixProp.getApp_ver() + "/" + BriretixProp.getOem(), js.getInfo());
        File f = new File(p.getFilesDir(), "a.txt");
        Files.write(f.toPath(), "x\ny\n".getBytes());
        // The file holds "x\ny\n" and readFile returns "x\ny" without the trailing newline.
        assertEquals("x\ny", js.readFile(f.getPath()));
        // The returned path ends in /mainAudio.mp3 and reading it gives the same content.
        String copy = js.renameilbc(f.getPath());
        assertTrue(copy.endsWith("/mainAudio.mp3"));
        assertEquals("x\ny", js.readFile(copy));
        // The value inside the last brackets, 42, is sent as the "progress" extra of a
        // refresh_progr broadcast; flush waits for the queued work before that broadcast is read.
        js.updatePlayerProgress("p[0][42]");
        flush();
        assertEquals("42", sent("refresh_progr").get(0).getStringExtra("progress"));
        js.close();
        assertTrue(p.isFinishing());
    }

    /**
     * A 追问 from stu1 hides the reply bar until onPageFinished. The tap then starts the recorder
     * with the file id and answered=true, and it finishes the player.
     */
    @Test
    public void studentAsksAgainOnlyInAValidGroup() {
        openTutor("stu1");
        p403player_n p = Robolectric.buildActivity(p403player_n.class, zhuiwen(0)).setup().get();
        assertEquals(View.GONE, p.findViewById(R.id.ll_bt).getVisibility());
        shadowOf(web(p)).getWebViewClient().onPageFinished(web(p), "");
        assertEquals(View.VISIBLE, p.findViewById(R.id.ll_bt).getVisibility());
        assertEquals(p.getString(R.string.zhuiwen), ((TextView) p.findViewById(R.id.reply)).getText().toString());
        assertEquals(View.GONE, p.findViewById(R.id.quote).getVisibility());
        p.findViewById(R.id.reply).performClick();
        Intent r = waitForStarted(p);
        assertEquals(p403recorder_n.class.getName(), r.getComponent().getClassName());
        assertEquals("f1402", r.getStringExtra("fileId"));
        assertTrue(r.getBooleanExtra("answered", false));
        assertTrue(p.isFinishing());

        replyRefused(player(zhuiwen(1)), R.string.dialog_group_expire); // t13: group 2 expired
    }

    @Test
    public void teacherSeesQuoteAndIsRefusedOutsideTheGroup() {
        openTutor("tea1");
        p403player_n p = player(zhuiwen(2)); // t20: its asker is not in group 1
        assertEquals(View.VISIBLE, p.findViewById(R.id.quote).getVisibility());
        assertEquals(p.getString(R.string.reply), ((TextView) p.findViewById(R.id.reply)).getText().toString());
        replyRefused(p, R.string.dialog_group_student_not_exists);
    }
}
