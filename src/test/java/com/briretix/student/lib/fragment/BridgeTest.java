package com.briretix.student.lib.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.webkit.WebView;

import com.briretix.student.lib.AppLike;
import com.briretix.student.lib.AppTest;
import com.briretix.student.lib.activity.Main;

import net.soulwolf.image.picturelib.PictureProcess;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Set;

/** A web tab of the real Main after logging in as stu1, and its web view. */
abstract class BridgeTest extends AppTest {
    Main main;
    WebView web;

    <T> T open(int button, int tab) {
        // Grants the camera, audio and storage permissions before Main is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
                "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");
        main = loginToMain("stu1").get();
        main.findViewById(button).performClick();
        idle();
        // Tab fragments are tagged "tab" plus their index. The cast is unchecked, so the caller's
        // type must match the tab.
        return (T) main.getFragmentManager().findFragmentByTag("tab" + tab);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String js() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Makes a bridge call as the page does, on a thread of its own. */
    static void onBridgeThread(Runnable call) throws InterruptedException {
        // The join returns once the call itself has ended. Work it posted elsewhere may still be
        // pending, which is why callback() waits.
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
    }

    /** Waits for the callback cb and gives its arguments after the name. */
    String callback(final String cb) {
        // The polling is needed because the callback may be evaluated from another thread after
        // the call returns.
        waitUntil(() -> js() != null && js().contains("__record_callback(\"" + cb + "\","));
        // Skips the name and the two characters that follow it (`",`). For example,
        // `__record_callback("cbF",{"code":0});` gives `{"code":0});`.
        return js().substring(js().indexOf(cb) + cb.length() + 2);
    }

    /** The page URL the tab loads, up to its query's end. */
    String pageUrl(String appType) {
        // The expected URL is matched whole, parameter order included. Both hosts point at the
        // stub server, and rhost adds static/yxt/.
        String host = "http://127.0.0.1:" + server.getPort() + "/";
        return "file:///android_asset/new_zy.html?appType=" + appType + "&token=" + AppLike.getAppLike().getToken()
                + "&userid=1&userType=s&dhost=" + host + "&rhost=" + host + "static/yxt/&androidVersion=4.61.004";
    }

    Intent started() {
        return waitForStarted(main);
    }

    /** An app that takes action (camera, gallery), and the request the fragment then starts for a result. */
    Intent picker(String action, Runnable insert) throws Exception {
        ComponentName app = new ComponentName("pick", "pick." + action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (action.equals(Intent.ACTION_GET_CONTENT))
            filter.addDataType("image/*");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, filter);
        insert.run();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static void writeJpeg(String path, int w, int h) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The camera app the fragment starts writes a w×h photo and answers RESULT_OK. */
    void shoot(Fragment f, Runnable insert, int w, int h) throws Exception {
        Intent shoot = picker(MediaStore.ACTION_IMAGE_CAPTURE, insert);
        // Writes to the EXTRA_OUTPUT path the fragment chose. The result carries null data, so the
        // photo can only come from that file.
        writeJpeg(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), w, h);
        f.onActivityResult(PictureProcess.REQUEST_CODE, Activity.RESULT_OK, null);
    }

    /** Runs the page's share and waits for the image thread it starts (WeChat) to end. */
    void shareAndWait(Runnable share) throws Exception {
        // Threads that exist before the share are ignored. Only new threads with Java's default
        // "Thread-" name are joined, for up to 10 s each.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        share.run();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-"))
                t.join(10000);
        idle();
    }

    void send(Intent i) {
        // The receivers run on the main looper, so it is idled to deliver the broadcast.
        main.sendBroadcast(i);
        idle();
    }
}
