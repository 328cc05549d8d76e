/*
 * Exercises the bridge methods that the course web tab's page calls, on the real Main after
 * logging in, with the page's editor started under the files directory's p1 folder. Each test
 * first calls openEditor, which sets the fragment, its WebView and the root folder that later file
 * paths are checked against. Results come back as JavaScript the fragment evaluates in the
 * WebView, read through callback or js(), or as activities it starts and broadcasts it sends or
 * receives.
 */
package com.briretix.student.lib.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.webkit.WebView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.p403player_n;
import com.briretix.student.lib.activity.p403recorder_n;
import com.briretix.student.lib.activity.upimeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

public class CourseBridgeTest extends BridgeTest {
    LessFragmentNew f;
    File root;

    private void openEditor() {
        f = open(R.id.nb_lesson, 0);
        web = (WebView) f.webView.getWebView();
        // The arguments are the folder plus the subfolder to create, then the callback that
        // receives the root path.
        f.startEditor("[[\"p1\",\"img\"],\"cbE\"]");
        root = new File(main.getFilesDir(), "p1");
    }

    @Test
    public void finishedEditorPunchesTheClock() throws Exception {
        openEditor();
        assertEquals(pageUrl("mycourse"), shadowOf(web).getLastLoadedUrl());
        assertTrue(new File(root, "img").isDirectory());
        assertEquals("javascript:window.__record_callback(\"cbE\",\"" + root + "\");", js());
        // Finishing runs off the main thread, as the page's calls do, and its answer is awaited
        // because it arrives asynchronously.
        onBridgeThread(() -> f.finishEditor("[\"t9\",\"<plist/>\",\"80\",\"cbF\"]"));
        assertEquals("<plist/>", new String(Files.readAllBytes(new File(root, "info.plist").toPath())));
        String answer = callback("cbF");
        // size 8 is the byte length of the plist text "<plist/>" that was just written to
        // info.plist.
        assertTrue(answer, answer.startsWith("{\"code\":0,") && answer.contains("\"size\":8")
                && answer.contains("\"taskId\":\"t9\"") && answer.contains("\"score\":\"80\""));
    }

    @Test
    public void playerLiveClassFullscreenDeleteAndTokenError() throws Exception {
        openEditor();
        f.upimeBridge_player(5, "[\"a b\"]");
        Intent i = started();
        assertEquals(p403player_n.class.getName(), i.getComponent().getClassName());
        // The list is passed on URL-encoded, so the space becomes "+".
        assertEquals(URLEncoder.encode("[\"a b\"]", "utf-8"), i.getStringExtra("P403_list"));

        f.upimeBridge_launch("[{\"myid\":7,\"groupIds\":[3],\"teacherObj\":{\"loginName\":\"tea1\",\"name\":\"T\","
                + "\"avatarUrl\":\"u\",\"x\":1},\"mediaType\":1,\"endTime\":99,\"topic\":\"z\"}]");
        i = started();
        assertEquals(upimeActivity.class.getName(), i.getComponent().getClassName());
        String url = i.getStringExtra("liveclassUrl");
        // The class info is rebuilt: endTime is carried as ret, teacherObj keeps only loginName,
        // name and avatarUrl, and topic is dropped. The trailing "&" shows that clsinfo is not the
        // last query parameter.
        assertTrue(url, url.contains("appType=liveclassroom") && url.contains("&clsinfo=" + URLEncoder.encode(
                "{\"myid\":7,\"groupIds\":[3],\"mediaType\":1,\"ret\":99,\"teacherObj\":{\"loginName\":\"tea1\","
                        + "\"name\":\"T\",\"avatarUrl\":\"u\"}}", "utf-8") + "&"));

        // Fullscreen hides the navigation bar once the main looper has run; false brings it back.
        f.requireFullscreen("[true]");
        idle();
        assertFalse(main.findViewById(R.id.ll_navigation).isShown());
        f.requireFullscreen("[false]");
        idle();
        assertTrue(main.findViewById(R.id.ll_navigation).isShown());

        File inside = new File(root, "a.mp3"), outside = new File(main.getCacheDir(), "keep");
        assertTrue(inside.createNewFile() && outside.createNewFile());
        f.deleteFile("[\"" + inside + "\"]");
        // A path that climbs out of the files directory through .. is left alone, while a file
        // inside the editor root is deleted.
        f.deleteFile("[\"" + main.getFilesDir() + "/../cache/keep\"]");
        assertFalse(inside.exists());
        assertTrue(outside.exists());

        f.tokenError("[]");
        // The newest broadcast is taken by reducing the list to its last element.
        assertEquals("token error no tip", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().reduce((a, b) -> b).get().getAction());
    }

    @Test
    public void recordAndRecorderCallBack() throws Exception {
        openEditor();
        // An empty folder argument records into the editor root itself, and the start callback
        // receives 0.
        f.startRecord("[\"\",\"cbS\"]");
        idle();
        assertEquals("javascript:__record_callback(\"cbS\",0);", js());
        f.finishRecord("[\"\",\"cbT\"]");
        String mp3 = callback("cbT");
        // The callback argument is a quoted path followed by "); so the quote and the tail are cut
        // off.
        mp3 = mp3.substring(1, mp3.indexOf("\");"));
        assertTrue(mp3, mp3.startsWith(root + "/") && new File(mp3).exists());

        f.upimeRecorder("[\"cbU\"]");
        Intent i = started();
        assertEquals(p403recorder_n.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("punch_clock", false));
        // The recorder's result arrives as a broadcast, and only its obj part is passed on to the
        // callback.
        send(new Intent("punch_clock_upime").putExtra("punch_clock_data", "{\"code\":0,\"obj\":{\"id\":\"f1\"}}"));
        assertEquals("{\"id\":\"f1\"});", callback("cbU"));
    }

    @Test
    public void photoSavedAndCameraPictureCompressed() throws Exception {
        openEditor();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        f.savePhotoToAlbum("[\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\",\"s.png\",\"cbP\"]");
        idle();
        // This callback uses single quotes and no javascript: prefix, unlike the others.
        assertEquals("window.__record_callback('cbP',true);", js());

        shoot(f, () -> f.insertImages("[\"cam\",\"img\",\"cbI\"]"), 40, 30);
        String args = callback("cbI");
        // The camera photo is placed in root/img as a .jpg, and its width and height, 40 and 30,
        // follow as a second array.
        assertTrue(args, args.matches("\\[\"" + root + "/img/[^\"]+\\.jpg\"\\],\\[\\[40,30\\]\\]\\);"));
    }
}
