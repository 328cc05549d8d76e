/*
 * One Robolectric test: from the me page's account row it starts SSActivity and checks that the
 * screen shows the signed-in student's name, login name, school and expiry date. The expiry date
 * is formatted from the login info that AppLike holds.
 */
package com.briretix.student.lib;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.briretix.student.lib.activity.SSActivity;
import com.briretix.util.TimeUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SSActivityTest extends AppTest {
    @Test
    public void showsTheSignedInAccount() {
        var mc = loginToMain("stu1");
        MeTest.me(mc).findViewById(R.id.rl_acount).performClick();
        // The activity is built from the intent that the row's click started, and its decor view
        // is searched.
        View ss = Robolectric.buildActivity(SSActivity.class, waitForStarted(mc.get())).setup().get()
                .getWindow().getDecorView();
        assertEquals("张小明", MeTest.text(ss, R.id.tv_name));
        assertEquals("stu1", MeTest.text(ss, R.id.tv_login_name));
        assertEquals("实验小学", MeTest.text(ss, R.id.tv_school));
        // The expected date comes from the same login data that the screen reads, formatted
        // year-month-day.
        long expire = AppLike.getAppLike().getStuLoginInfo().getObj().getExpire_date();
        assertEquals(TimeUtil.format(expire, TimeUtil.formatStringYMD), MeTest.text(ss, R.id.tv_expire));
    }
}
