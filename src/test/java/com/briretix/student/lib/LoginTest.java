/*
 * Covers login. The launcher intent opens Login, and a correct login reaches Main with all six
 * tabs and stores the name and a token. An empty field is rejected on the device and a wrong
 * password shows the server's message. Saved credentials log in again on a new Login without any
 * typing.
 */
package com.briretix.student.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.briretix.student.lib.activity.Login;
import com.briretix.student.lib.activity.Main;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherLoginOpensMainWithSixTabs() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The app's launch intent must point at Login.
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());
        Main main = loginToMain("stu1").get();
        for (int id : new int[] { R.id.nb_lesson, R.id.nb_zy, R.id.nb_live, R.id.nb_tutor, R.id.nb_shop, R.id.nb_user })
            assertTrue(main.findViewById(id).isShown());
        assertEquals("stu1", AppLike.getAppLike().getUserLoginName());
        // A non-empty token shows the server accepted the login, not just that Main opened.
        assertFalse(AppLike.getAppLike().getToken().isEmpty());
    }

    @Test
    public void emptyFieldIsNotSentAndWrongPasswordShowsServerMessage() {
        typeLogin("stu1", "");
        assertEquals(app.getString(R.string.nav_login_empty), ShadowToast.getTextOfLatestToast());
        typeLogin("stu1", "654321");
        waitUntil(() -> ShadowToast.showedToast("用户名或密码错误"));
        waitForStarted(typeLogin("stu1", "123456"));
        // answers arrive in call order, so all are in by now: only the wrong password failed
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "login_fail".equals(i.getAction())).count());
    }

    @Test
    public void savedCredentialsLogInByThemselves() {
        waitForStarted(typeLogin("stu1", "123456"));
        // A fresh Login with nothing typed must start Main on its own and finish, using the
        // credentials saved by the first login.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(Main.class.getName(), waitForStarted(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
