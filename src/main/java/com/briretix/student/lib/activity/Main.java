/*
 * Hosts six tab fragments under a bottom navigation bar; each fragment is created the first time
 * its tab is chosen and after that is only shown or hidden. Fragments are tagged "tab" plus their
 * index, so onCreate can find the ones the system restored and reselect the one that was visible.
 * select also publishes the shown fragment as the static myListener, which onBackPressed asks
 * first. Broadcasts can hide or show the bar or jump to the user tab, and every resume requests
 * the user info again.
 */
package com.briretix.student.lib.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.briretix.student.lib.R;
import com.briretix.student.lib.fragment.LessFragmentNew;
import com.briretix.student.lib.fragment.LiveAndRecordFragment;
import com.briretix.student.lib.fragment.ShopFragmentNew;
import com.briretix.student.lib.fragment.ZyFragmentNew;
import com.briretix.student.lib.fragment.tutorFragment;
import com.briretix.student.lib.fragment.userFragment;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.view.NavigButton;

/**
 * 主页: the six tabs at the bottom, each showing its fragment.
 */
public class Main extends BaseActivity implements View.OnClickListener {

    /**
     * The shown fragment may take the back key first (e.g. to go back inside its web page).
     */
    public interface MyListener {
        /**
         * Returns true when the fragment has handled the key, and the activity then does nothing
         * more.
         */
        boolean onBackPressed();
    }

    /**
     * Static, so it outlives this activity instance; select replaces it on every tab change.
     */
    public static MyListener myListener;

    /**
     * The user tab's index, the position of nb_user in buttons and the default case of newTab.
     */
    static final int TAB_USER = 5;
    static final String TAG_TAB = "tab";

    View navigation;
    NavigButton[] buttons;
    /**
     * Indexed like buttons: 0 lesson, 1 zy, 2 live, 3 tutor, 4 shop, 5 user.
     */
    Fragment[] fragments = new Fragment[6];

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("main na hide".equals(action)) {
                navigation.setVisibility(View.GONE);
            } else if ("main na show".equals(action)) {
                navigation.setVisibility(View.VISIBLE);
            } else if (ShopFragmentNew.NAVIGATE_USER.equals(action)) {
                select(TAB_USER);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        navigation = findViewById(R.id.ll_navigation);
        // The order must match newTab's switch, because both share the same index.
        buttons = new NavigButton[] { findViewById(R.id.nb_lesson), findViewById(R.id.nb_zy),
                findViewById(R.id.nb_live), findViewById(R.id.nb_tutor),
                findViewById(R.id.nb_shop), findViewById(R.id.nb_user) };
        for (NavigButton button : buttons)
            button.setOnClickListener(this);
        // 重建时取回已添加的fragment
        FragmentManager fm = getFragmentManager();
        // Stays 0 on a fresh start, where no tagged fragment exists yet.
        int shown = 0;
        for (int i = 0; i < fragments.length; i++) {
            fragments[i] = fm.findFragmentByTag(TAG_TAB + i);
            if (fragments[i] != null && !fragments[i].isHidden())
                shown = i; // the restored tab stays selected: its page has no view yet to hide
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("main na hide");
        filter.addAction("main na show");
        filter.addAction(ShopFragmentNew.NAVIGATE_USER);
        registerReceiver(receiver, filter, PRIVATE_BROADCAST, null);
        // Runs after the restored fragments are collected, so select shows them instead of adding
        // second copies.
        select(shown);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this page, not only at start.
        DataService.getService().getUserInfo(appLike.getToken());
    }

    @Override
    public String getName() {
        return "主页";
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity, so a button's position in the array is its tab index.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == v) {
                select(i);
                return;
            }
        }
    }

    /**
     * Shows tab index's fragment (added on its first selection) and hides the others.
     */
    void select(int index) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            // Only fragments that are visible get a hide step in the transaction.
            if (i != index && fragments[i] != null && !fragments[i].isHidden())
                ft.hide(fragments[i]);
        }
        if (fragments[index] == null) {
            fragments[index] = newTab(index);
            // The tag lets onCreate find this fragment again after the activity is recreated.
            ft.add(R.id.fl_main_content, fragments[index], TAG_TAB + index);
        } else {
            ft.show(fragments[index]);
        }
        ft.commit();
        // Runs the commit now instead of later, so the fragments' shown and hidden state is
        // settled before myListener is set.
        getFragmentManager().executePendingTransactions();
        for (int i = 0; i < buttons.length; i++)
            buttons[i].setChecked(i == index);
        // Registered after the transaction has run, so the hidden pages' onHiddenChanged cannot clear
        // it; a page first shown here resumes before the window is attached, when its own isVisible()
        // check cannot register it yet.
        myListener = fragments[index] instanceof MyListener ? (MyListener) fragments[index] : null;
    }

    private Fragment newTab(int index) {
        switch (index) {
        case 0:
            return new LessFragmentNew();
        case 1:
            return new ZyFragmentNew();
        case 2:
            return new LiveAndRecordFragment();
        case 3:
            return new tutorFragment();
        case 4:
            return new ShopFragmentNew();
        // Any index other than 0 to 4 gives the user tab.
        default:
            return new userFragment();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment's answer decides; with no listener, the activity handles back as usual.
        if (myListener != null && myListener.onBackPressed())
            return;
        super.onBackPressed();
    }
}
