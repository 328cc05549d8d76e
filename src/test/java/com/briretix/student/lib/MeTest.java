/*
 * Robolectric tests of the "me" page, the fifth tab of Main, against the stub server's sample
 * accounts. Each test logs in, opens the page through me(), and reads its views by id. The first
 * test checks the account fields, checks that each row starts its own screen, checks that the page
 * restores without a duplicate panel and leaves no receivers behind, and checks that a second user
 * sees their own score. The second test rewrites the sample data, restarts the stub server with
 * the rewritten copy, and checks how the days-left countdown and the row visibility follow each
 * account.
 */
package com.briretix.student.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretix.student.lib.activity.Main;
import com.briretix.student.lib.fragment.userFragment;
import com.briretix.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MeTest extends AppTest {
    /**
     * Taps the user tab, then idles the main looper so the posted fragment work runs before the
     * "tab5" fragment is looked up; without the idle the lookup can return null and getView()
     * throws.
     */
    static View me(ActivityController<Main> mc) {
        mc.get().findViewById(R.id.nb_user).performClick();
        shadowOf(mc.get().getMainLooper()).idle();
        return mc.get().getFragmentManager().findFragmentByTag("tab5").getView();
    }

    /** Another user: no auto-login, no leftover started screens. */
    static View relogin(String name) {
        // Empties the saved password value, then the loop pops queued started activities until the
        // shadow returns null, so a later getNextStartedActivity sees only screens the new login
        // starts.
        AppLike.getAppLike().setPwdMd5("");
        while (shadowOf(AppLike.getAppLike()).getNextStartedActivity() != null) ;
        return me(loginToMain(name));
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if no such view exists.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * One login as stu1 drives the whole flow: the fields, the clickable rows, recreation,
     * destruction, and then a login as another user.
     */
    @Test
    public void studentPageShowsAccountAndEveryRowOpensItsScreen() {
        var mc = loginToMain("stu1");
        View v = me(mc);
        // A BitmapDrawable in the avatar shows that a bitmap image was set on it.
        assertTrue(((ImageView) v.findViewById(R.id.user_img)).getDrawable() instanceof BitmapDrawable);
        assertEquals("张小明", text(v, R.id.user_name));
        assertEquals("stu1", text(v, R.id.user_id));
        // The expected text carries two spaces on each side, so a trimmed label fails this check.
        assertEquals("  有效期剩余20天  ", text(v, R.id.valid_time));
        assertEquals("我的积分：120", text(v, R.id.user_score));
        // The flags follow assertVisible's fixed order: week study, account, order, coupon.
        assertVisible(v, true, true, true, true);
        mc.pause().resume(); // Main's resume asks the server; the answer reaches the shown page
        userFragment page = (userFragment) mc.get().getFragmentManager().findFragmentByTag("tab5");
        // Polls the fragment's field rather than the label, because the value arrives
        // asynchronously after resume.
        waitUntil(() -> page.stu_score == 120);
        // Each pair is a view id name and a substring expected in the started intent; the "="
        // entries match a value in the extras' Bundle text, such as key=my_schedule.
        String[][] rows = { { "rl_schedule", "=my_schedule" }, { "rl_my_class", "myClassFragment" },
                { "rl_week_study", "=my_week_paper" }, { "rl_acount", "SSActivity" }, { "rl_my_order", "=my_order" },
                { "rl_coupon", "=coupon" }, { "stu_message_bt", "=msg" }, { "stu_set_bt", "=setting_student" },
                { "user_img", "=user_info" }, { "user_score_layout", "=user_score_record" } };
        for (String[] row : rows) {
            // The id is resolved from its name at runtime, so the table can hold plain strings.
            v.findViewById(v.getResources().getIdentifier(row[0], "id", v.getContext().getPackageName())).performClick();
            // Pops the newest started activity; each click starts one, so this is that row's
            // screen, and a row that starts nothing leaves i null and fails with
            // NullPointerException.
            Intent i = shadowOf(mc.get()).getNextStartedActivity();
            // An intent with no extras appends "null", so only the component name can match in
            // that case.
            assertTrue(row[1], (i.getComponent() + "" + i.getExtras()).contains(row[1]));
        }
        mc.recreate(); // the panel comes back with the page's saved state: not added twice
        userFragment restored = (userFragment) mc.get().getFragmentManager().findFragmentByTag("tab5");
        // Exactly one child fragment means the restored state was reused and the panel was not
        // added a second time.
        assertEquals(1, restored.getChildFragmentManager().getFragments().size());
        mc.pause().stop().destroy();
        // The prefix test also catches nested and anonymous receiver classes, whose names extend
        // the fragment's name with "$…".
        for (var w : shadowOf(AppLike.getAppLike()).getRegisteredReceivers())
            assertFalse(w.broadcastReceiver.getClass().getName().startsWith(userFragment.class.getName()));
        // relogin goes through the cleared password value and the emptied start queue, so this
        // page belongs to stu2.
        assertEquals("我的积分：35", text(relogin("stu2"), R.id.user_score)); // not the last user's 120
    }

    @Test
    public void daysLeftAndRowsFollowTheAccount() throws Exception {
        // sample stu2: full account, 60 days, mall on, coupons off
        View v = me(loginToMain("stu2"));
        // For stu2's 60 days the countdown shows and keeps the same padded format.
        assertEquals("  有效期剩余60天  ", text(v, R.id.valid_time));
        // Coupons are off in stu2's sample, so only that row is hidden.
        assertVisible(v, true, true, true, false);

        // Each replace matches exact JSON text; if a pattern is absent the data stays unchanged
        // and the later assertions fail. In this copy stu1 goes from 20 to 90 days, stu2 gets 91
        // days with the account row off, mall off and coupons on, and the 365-day account becomes
        // 10.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/sample-data.json")), "UTF-8")
                .replace("\"expire_days\": 20,", "\"expire_days\": 90,")
                .replace("\"showSS\": true, \"disableMall\": false, \"enableCoupon\": false, \"disableRecordS\": true",
                        "\"showSS\": false, \"disableMall\": true, \"enableCoupon\": true, \"disableRecordS\": true")
                .replace("\"expire_days\": 60, \"formalFlag\": 2", "\"expire_days\": 91, \"formalFlag\": 2")
                .replace("\"expire_days\": 365", "\"expire_days\": 10");
        // The temporary copy is removed when the JVM exits.
        Path copy = Files.createTempFile("me", ".json");
        copy.toFile().deleteOnExit();
        Files.write(copy, data.getBytes("UTF-8"));
        // The stub server is restarted on its old port with the edited copy, so only the data
        // changes between these logins.
        int port = server.getPort();
        server.stop();
        server = StubServer.start(port, copy.toString());

        v = relogin("stu1");
        // 90 days still shows the countdown.
        assertEquals("  有效期剩余90天  ", text(v, R.id.valid_time));

        v = relogin("stu2"); // 91 days; no account row; mall off hides coupons too
        // Next to stu1's 90 days this pins the cutoff: 90 shows the countdown and 91 hides it.
        assertEquals(View.GONE, v.findViewById(R.id.valid_time).getVisibility());
        assertVisible(v, true, false, false, false);

        v = relogin("tea1"); // formal account: no countdown even with 10 days left
        assertEquals(View.GONE, v.findViewById(R.id.valid_time).getVisibility());
        // The teacher page has the class row and has no week-study row at all, so findViewById
        // returns null instead of a hidden view.
        assertNotNull(v.findViewById(R.id.rl_my_class));
        assertNull(v.findViewById(R.id.rl_week_study));
    }

    /**
     * Checks four rows in a fixed order; shown must hold at least four flags, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    static void assertVisible(View v, boolean... shown) {
        int[] ids = { R.id.rl_week_study, R.id.rl_acount, R.id.rl_my_order, R.id.rl_coupon };
        for (int i = 0; i < 4; i++)
            assertEquals(shown[i] ? View.VISIBLE : View.GONE, v.findViewById(ids[i]).getVisibility());
    }
}
