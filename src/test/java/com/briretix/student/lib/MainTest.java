/*
 * Checks Main's tab switching and back handling. BUTTONS and TABS are parallel arrays: button i
 * shows a fragment tagged "tab"+i of class TABS[i]. assertSelected requires exactly that fragment
 * to be visible and that button checked, with every other tab absent or hidden. The back test
 * drives LessFragmentNew's full-screen calls and reads the JavaScript its WebView last evaluated.
 */
package com.briretix.student.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.briretix.student.lib.activity.Main;
import com.briretix.student.lib.fragment.*;
import com.briretix.student.lib.view.NavigButton;

import org.junit.Test;

public class MainTest extends AppTest {
    static final int[] BUTTONS = { R.id.nb_lesson, R.id.nb_zy, R.id.nb_live, R.id.nb_tutor, R.id.nb_shop, R.id.nb_user };
    static final Class<?>[] TABS = { LessFragmentNew.class, ZyFragmentNew.class, LiveAndRecordFragment.class,
            tutorFragment.class, ShopFragmentNew.class, userFragment.class };

    private static void assertSelected(Main main, int tab) {
        // Idling first commits the fragment transactions started by the click before they are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < TABS.length; i++) {
            Fragment f = main.getFragmentManager().findFragmentByTag("tab" + i);
            if (i == tab)
                assertTrue(TABS[i].isInstance(f) && f.isVisible());
            else
                assertTrue(f == null || f.isHidden());
            assertEquals(i == tab, ((NavigButton) main.findViewById(BUTTONS[i])).getChecked());
        }
    }

    @Test
    public void tabShowsItsFragmentOnlyAndNavigateToUserSelectsMe() {
        Main main = loginToMain("stu1").get();
        assertSelected(main, 0);
        // Visits every other tab once and ends back on tab 0, so each switch starts from a
        // different tab.
        for (int tab : new int[] { 1, 2, 3, 4, 5, 0 }) {
            main.findViewById(BUTTONS[tab]).performClick();
            assertSelected(main, tab);
        }
        // The NAVIGATE_USER broadcast must select tab 5 and check its button, just as tapping that
        // button would.
        main.sendBroadcast(new Intent(ShopFragmentNew.NAVIGATE_USER));
        assertSelected(main, 5);
    }

    /**
     * A full-screen page hides the bar and takes back (window.nativeBack()), on its first visit and after
     * another web tab was shown and hidden again; otherwise back closes Main.
     */
    @Test
    public void backGoesToTheFullScreenPageFirst() {
        Main main = loginToMain("stu1").get();
        LessFragmentNew less = (LessFragmentNew) main.getFragmentManager().findFragmentByTag("tab0");
        WebView web = (WebView) ((ViewGroup) less.getView().findViewById(R.id.less_layout_new)).getChildAt(0);
        View bar = main.findViewById(R.id.ll_navigation);
        for (int visit = 0; visit < 2; visit++) {
            if (visit == 1) {
                main.findViewById(R.id.nb_zy).performClick();
                main.findViewById(R.id.nb_lesson).performClick();
            }
            // The argument is a JSON array string: "[true]" hides the navigation bar and "[false]"
            // brings it back.
            less.requireFullscreen("[true]");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, bar.getVisibility());
            main.onBackPressed();
            assertEquals("window.nativeBack();", shadowOf(web).getLastEvaluatedJavascript());
            assertFalse(main.isFinishing());
            less.requireFullscreen("[false]");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, bar.getVisibility());
        }
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
