/*
 * Exercises the homework web tab's bridge on the real Main, with an editor folder z1 and its cmds
 * and rcmds subfolders created under the files directory's 12138 folder. openEditor must run
 * first, because it sets the fragment, its WebView and the z1 folder that each later path is
 * matched against. Results are read as JavaScript callbacks, started activities, downloaded files,
 * or the zip written when the editor finishes.
 */
package com.briretix.student.lib.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.CheckHomeWorkActivity;
import com.briretix.student.lib.activity.p403recorder_n;

import net.soulwolf.image.picturelib.PictureProcess;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

public class HomeworkBridgeTest extends BridgeTest {
    ZyFragmentNew f;
    File zy;

    private void openEditor() {
        f = open(R.id.nb_zy, 1);
        web = (WebView) f.webView.getWebView();
        // Unlike the course tab, no callback follows the folder list.
        f.startEditor("[[\"z1\",\"z1/cmds\",\"z1/rcmds\"]]");
        zy = new File(main.getFilesDir(), "12138/z1");
    }

    @Test
    public void finishedHomeworkZippedAndSubmitted() throws Exception {
        openEditor();
        assertEquals(pageUrl("nhomework"), shadowOf(web).getLastLoadedUrl());
        assertTrue(new File(zy, "cmds").isDirectory() && new File(zy, "rcmds").isDirectory());
        // Called on the test thread, and the next line expects the zip to exist as soon as this
        // call returns.
        f.finishEditor("[\"\",\"<plist/>\",\"55\",\"cbF\"]");
        // The zip is written beside z1 with the .briretix suffix, and the first match is
        // inspected.
        File[] zips = zy.getParentFile().listFiles((d, n) -> n.endsWith(".briretix"));
        try (ZipFile zip = new ZipFile(zips[0])) {
            // info.plist holds the 8 bytes of "<plist/>", and the cmds folder is stored as a
            // directory entry.
            assertEquals(8, zip.getEntry("info.plist").getSize());
            assertNotNull(zip.getEntry("cmds/"));
        }
        String answer = callback("cbF");
        assertTrue(answer, answer.startsWith("{\"code\":0,") && answer.contains("\"zyId\":\"55\"")
                && answer.contains("\"size\":" + zips[0].length()));
    }

    @Test
    public void picturesAndRecordingGoToTheirFolders() throws Exception {
        openEditor();
        // Folders that already exist do not stop a second start.
        f.startEditor("[[\"z1\",\"z1/cmds\",\"z1/rcmds\"]]"); // started again: its folders are there
        File picked = new File(main.getCacheDir(), "p.jpg");
        writeJpeg(picked.getPath(), 8, 8);
        picker(Intent.ACTION_GET_CONTENT, () -> f.insertImages("[\"lib\",\"cmds\",\"cbG\"]"));
        f.onActivityResult(PictureProcess.REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image is reported at a new .jpg path in the named subfolder, and unlike the
        // course tab no sizes follow the path list.
        assertTrue(callback("cbG").matches("\\[\"" + zy + "/cmds/[^\"]+\\.jpg\"\\]\\);"));
        shoot(f, () -> f.insertImages("[\"cam\",\"rcmds\",\"cbC\"]"), 8, 8);
        assertTrue(callback("cbC").matches("\\[\"" + zy + "/rcmds/[^\"]+\\.jpg\"\\]\\);"));

        f.startRecord("[\"rcmds\",\"cbS\"]");
        idle();
        assertEquals("javascript:__record_callback(\"cbS\",0);", js());
        // Recording into rcmds places the mp3 under that subfolder.
        f.finishRecord("[\"rcmds\",\"cbT\"]");
        String mp3 = callback("cbT");
        mp3 = mp3.substring(1, mp3.indexOf("\");"));
        assertTrue(mp3, mp3.startsWith(zy + "/rcmds/") && new File(mp3).exists());
    }

    @Test
    public void recorderAnswersAndSharesWithoutWeChatOrQQ() throws Exception {
        openEditor();
        f.publishAnswer("[\"zy9\",\"cbA\"]");
        Intent i = started();
        assertEquals(p403recorder_n.class.getName(), i.getComponent().getClassName());
        // The homework id from the first argument travels in the HOMEWORK_ID extra.
        assertEquals("zy9", i.getStringExtra(ZyFragmentNew.HOMEWORK_ID));
        send(new Intent("publish_answer_succ").putExtra("answer", "{\"code\":0}"));
        // The whole answer JSON from the publish_answer_succ broadcast is handed to the callback.
        assertEquals("{\"code\":0});", callback("cbA"));

        f.upimeRecorder("[\"cbR\"]");
        started();
        send(new Intent("assign_newzy_upime").putExtra("zyUpime", "{\"code\":0,\"obj\":{\"id\":\"r1\"}}"));
        assertEquals("{\"id\":\"r1\"});", callback("cbR"));

        shareAndWait(() -> f.share("[{\"type\":0,\"imgUrl\":\"http://127.0.0.1:" + server.getPort()
                + "/static/x.png\",\"url\":\"http://m/z?a=1\",\"title\":\"t\"}]"));
        // Share type 0 goes to WeChat, which is absent here, so the install prompt is shown as a
        // toast; type 2 goes to QQ and gets its own prompt.
        assertEquals(main.getString(R.string.install_wechat_share), ShadowToast.getTextOfLatestToast());
        f.share("[{\"type\":2,\"title\":\"t\",\"url\":\"http://m/z?a=1\"}]");
        assertEquals(main.getString(R.string.install_qq_share), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threadFilesDownloadedThenCheckedOrClosed() throws Exception {
        openEditor();
        String host = "http://127.0.0.1:" + server.getPort() + "/static/";
        String files = "[{\"name\":\"a.png\",\"url\":\"" + host + "a.png\"},{\"name\":\"../../x\",\"url\":\"" + host
                + "x\"},{\"name\":\"b.html\",\"url\":\"" + host + "b\"}]";
        // Arguments in order: the file list, u, the mode (look or pizhu), 0, the homework id, f9
        // and the callback.
        f.downloadThreadFile("[" + files + ",\"u\",\"look\",0,\"zy9\",\"f9\",\"cbD\"]");
        // In look mode the files are saved directly in z1, and that folder's path is returned.
        assertEquals("[\"" + zy + "\"]);", callback("cbD"));
        assertTrue(new File(zy, "a.png").length() > 0 && new File(zy, "b.html").length() > 0);
        // The name ../../x is not written to the path outside z1 that it points to.
        assertFalse(new File(zy, "../../x").exists());

        // The same list in pizhu mode opens CheckHomeWorkActivity on z1 and answers "back" once
        // CLOSE_CHECK_HOMEWORK is broadcast.
        f.downloadThreadFile("[" + files + ",\"u\",\"pizhu\",0,\"zy9\",\"f9\",\"cbP\"]");
        Intent i = started();
        assertEquals(CheckHomeWorkActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(zy.getPath(), i.getStringExtra(ZyFragmentNew.PLIST_PATH));
        send(new Intent(ZyFragmentNew.CLOSE_CHECK_HOMEWORK));
        assertEquals("\"back\");", callback("cbP"));
    }
}
