/*
 * Tests behaviour shared by every screen. When the server rejects the token, or a page reports a
 * token error, each open screen must start the target screen with the clear-top and single-top
 * flags, wipe the saved password hash and organisation, and finish. Other cases cover the login
 * answer for an outdated app version, an unreachable server, the alert broadcast and the destroy
 * broadcast.
 */
package com.briretix.student.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.activity.Login;
import com.briretix.student.lib.activity.Main;
import com.briretix.student.lib.activity.SSActivity;
import com.briretix.student.lib.activity.TokenErrorActivity;
import com.briretix.student.lib.fragment.LessFragmentNew;
import com.briretix.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public class BaseActivityTest extends AppTest {
    static final String DATA = "stubs/server/sample-data.json";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();

    private void restartServer(String data) {
        // Keeps the port the app points at, so only the data and the server's state change.
        int port = server.getPort();
        server.stop();
        server = StubServer.start(port, data);
    }

    /** Every open screen starts the next one: the later starts must reuse the first one's screen. */
    private static final int REUSE = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

    private static void assertLoggedOut(Activity screen, Class<?> next) {
        Intent[] started = new Intent[1];
        // Each getNextStartedActivity call takes one intent off the queue. Polling keeps taking
        // intents until one names the expected class, so unrelated starts are skipped.
        waitUntil(() -> {
            Intent i = started[0] = shadowOf(screen).getNextStartedActivity(); // skips the permission request
            return i != null && i.getComponent() != null && next.getName().equals(i.getComponent().getClassName());
        });
        // Masking with REUSE checks that both flags are set and ignores any other flags the intent
        // carries.
        assertEquals(REUSE, started[0].getFlags() & REUSE);
        assertEquals("", AppLike.getAppLike().getPwdMd5());
        assertEquals(-1, AppLike.getAppLike().getLastLoginOrgid());
        assertTrue(screen.isFinishing());
    }

    /** The restarted server no longer knows the token: Main's getUserInfo on resume gets code 2. */
    @Test
    public void invalidTokenAnswerOpensTokenErrorOnce() {
        ActivityController<Main> main = loginToMain("stu1");
        // A second open screen shows that every screen reacts, not only the one whose request
        // failed.
        SSActivity ss = Robolectric.buildActivity(SSActivity.class, new Intent(main.get(), SSActivity.class)).setup().get();
        assertEquals(1, AppLike.getAppLike().getLastLoginOrgid());
        restartServer(DATA);
        main.pause().resume();
        assertLoggedOut(main.get(), TokenErrorActivity.class);
        assertLoggedOut(ss, TokenErrorActivity.class);
    }

    @Test
    public void pageTokenErrorGoesToLogin() {
        Main main = loginToMain("stu1").get();
        ((LessFragmentNew) main.getFragmentManager().findFragmentByTag("tab0")).tokenError("[]");
        assertLoggedOut(main, Login.class);
    }

    @Test
    public void oldVersionAndNetworkFailureAnswers() throws Exception {
        File data = tmp.newFile();
        // Replaces every "4.0.0" in the sample data with "99", so the stub reports a version that
        // makes login show version_old.
        Files.writeString(data.toPath(), Files.readString(Path.of(DATA)).replace("\"4.0.0\"", "\"99\""));
        restartServer(data.getPath());
        typeLogin("stu1", "123456");
        waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.version_old)));
        // With the server stopped, the same login has to end in the network-error toast.
        server.stop();
        typeLogin("stu1", "123456");
        waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.dialog_content_network_err)));
    }

    @Test
    public void alertOnForegroundScreenOnlyAndDestroyClosesAll() {
        // Main is paused before SSActivity opens, so only SSActivity is in the foreground when the
        // alert arrives.
        ActivityController<Main> main = loginToMain("stu1").pause();
        SSActivity ss = Robolectric.buildActivity(SSActivity.class, new Intent(main.get(), SSActivity.class)).setup().get();
        app.sendBroadcast(new Intent("ShowAlertBroadcast"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog alert = ShadowDialog.getLatestDialog();
        // The dialog's context wraps the activity that showed it, so its base context tells which
        // screen that was.
        assertSame(ss, ((ContextWrapper) alert.getContext()).getBaseContext());
        // The destroy broadcast must finish every screen, whether paused or not.
        app.sendBroadcast(new Intent(BaseActivity.DESTROY_BASE_ACTIVITY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().isFinishing());
        assertTrue(ss.isFinishing());
    }
}
