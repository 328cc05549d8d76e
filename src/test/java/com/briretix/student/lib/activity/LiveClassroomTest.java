/*
 * Robolectric tests of upimeActivity, the live classroom, joined through the 直播 tab. enter() loads
 * the page, starts the RTC setup with a given channel and uid 1001, and answers the page's user
 * lookup. After that, a second RtcEngine or direct bridge calls change the video tiles, each
 * identified by its uid. Because the page answers through evaluated JavaScript callbacks, each
 * step idles the main looper or polls before asserting.
 */
package com.briretix.student.lib.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.briretix.student.lib.AppTest;
import com.briretix.student.lib.R;
import com.briretix.student.lib.view.VideoView;
import com.briretix.util.BriretixProp;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class LiveClassroomTest extends AppTest {
    /** Main → 直播 → first live class → its classroom, joined as uid 1001 (own channel: stand-in channels outlive a test). */
    private upimeActivity enter(String channel) {
        Main main = loginToMain("stu1").get();
        main.findViewById(R.id.nb_live).performClick();
        ShadowLooper.idleMainLooper();
        ListView lives = main.findViewById(R.id.lv_live);
        waitUntil(() -> lives.getCount() > 0);
        lives.performItemClick(null, 0, 0);
        Intent intent = waitForStarted(main);
        upimeActivity a = Robolectric.buildActivity(upimeActivity.class, intent).setup().get();
        // The classroom page is the started intent's liveclassUrl with androidVersion appended.
        assertEquals(intent.getStringExtra("liveclassUrl") + "&androidVersion=" + BriretixProp.getApp_ver(), web(a).getLastLoadedUrl());
        // The argument carries uid 1001 and the given channel, and a separate channel per test
        // keeps the tests apart.
        a.setupAgoreSDK("[[0,0,1001,\"key\",\"" + channel + "\",\"app\"],0,2]");
        answer(a, 1001, "张小明");
        return a;
    }

    private static ShadowWebView web(upimeActivity a) {
        return shadowOf((WebView) a.webView.getWebView());
    }

    /** The page's answer to getUserInfoByMediaId: a student with audio and video (type 5). */
    private static void answer(upimeActivity a, int uid, String name) {
        // Waits until the page was asked exactly about this uid, then replies through that call's
        // callback.
        waitUntil(() -> ("window.getUserInfoByMediaId(" + uid + ")").equals(web(a).getLastEvaluatedJavascript()));
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"__status\":[\"" + name + "\",\"" + name + "\",0,0,0,5,0,\"listener\"]}");
        // Idles so the tile is updated from the answer before the caller looks at it.
        ShadowLooper.idleMainLooper();
    }

    private static int shown(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    @Test
    public void joinUsersMuteFullScreenLeaveAndClose() {
        upimeActivity a = enter("tc1");
        // The user's own tile is labelled "我" instead of the name that the lookup returned.
        assertEquals("我", ((TextView) a.findViewById(1001).findViewById(R.id.stu_name_text)).getText().toString());

        // A second engine joining the same channel as uid 2002 makes a remote tile appear after
        // its lookup is answered.
        RtcEngine other = RtcEngine.create(a, "app", new IRtcEngineEventHandler() {});
        other.joinChannel(null, "tc1", null, 2002);
        answer(a, 2002, "李雷");
        VideoView remote = a.findViewById(2002); // a tile has the uid as its id
        assertEquals("李雷", ((TextView) remote.findViewById(R.id.stu_name_text)).getText().toString());
        // A remote mute shows the voice-off icon on that user's tile.
        other.muteLocalAudioStream(true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, shown(remote, R.id.vedio_voice_disable));

        // Full screen moves the tile itself out of the grid into fullScreenVideo.
        remote.findViewById(R.id.rl_full_screen).performClick();
        assertSame(remote, a.fullScreenVideo.videoView);
        assertNull(remote.getParent());
        // Reset clears fullScreenVideo and puts the same tile back into viewContainer.
        a.fullScreenVideo.findViewById(R.id.rl_reset).performClick();
        assertNull(a.fullScreenVideo);
        assertSame(a.viewContainer, remote.getParent());

        // When the remote user leaves, the tile is detached.
        other.leaveChannel();
        ShadowLooper.idleMainLooper();
        assertNull(remote.getParent());

        // Back asks for confirmation, and cancel keeps the classroom open.
        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancle_liveclass).performClick();
        assertFalse(a.isFinishing());
        // A close-system-dialogs broadcast with reason "homekey" finishes the activity.
        a.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void bridgeUpdatesTheTiles() {
        upimeActivity a = enter("tc2");
        View self = a.findViewById(1001);
        // [false] turns the user's own voice-off icon on.
        a.voiceStatusChanged("[false]");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, shown(self, R.id.vedio_voice_disable));
        // The nested array pairs uid 1001 with a count of 3, which is shown in the medal label.
        a.updateUserScore("[[[1001,3]]]");
        ShadowLooper.idleMainLooper();
        assertEquals("3", ((TextView) self.findViewById(R.id.medal_count)).getText().toString());
        assertEquals(View.VISIBLE, shown(self, R.id.medal_count));
        String[] themes = {"#2E3038", "#F5F8FA"}; // dark, then back to the light default
        // The expected colours are the theme strings with full alpha, such as #2E3038 becoming
        // 0xFF2E3038.
        int[] colors = {0xFF2E3038, 0xFFF5F8FA};
        for (int i = 0; i < 2; i++) {
            a.updateThemeMode("[\"" + themes[i] + "\"]");
            ShadowLooper.idleMainLooper();
            assertEquals(colors[i], ((ColorDrawable) self.findViewById(R.id.rl_status).getBackground()).getColor());
        }
        // With the camera off the whole tile is GONE, not only its video.
        a.cameraStatusChanged("[false]");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, self.getVisibility());
    }

    /** onTakePhoto without a camera app → err_open_camera; onSelectPic → the picked picture goes to the page. */
    @Test
    public void picturesGoToThePage() throws Exception {
        upimeActivity a = enter("tc3");
        // No activity handles the capture intent here, so the error toast is shown.
        a.onTakePhoto();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.err_open_camera), ShadowToast.getTextOfLatestToast());

        ComponentName gallery = new ComponentName("pick", "pick.Gallery");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        a.onSelectPic();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        File png = new File(a.getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8×6 PNG written to the cache directory acts as the picked picture.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered with the request code the activity used, which keeps it from
        // being ignored.
        a.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The picture reaches the page as a base64 PNG data URI passed to player.prepareImage.
        waitUntil(() -> web(a).getLastEvaluatedJavascript().startsWith("javascript:player.prepareImage(\"data:image/png;base64,"));
    }
}
