package com.briretix.student.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.briretix.student.lib.activity.Main;
import com.briretix.student.lib.activity.ask;
import com.briretix.student.lib.activity.fragmentContainer;
import com.briretix.student.lib.activity.p403player_n;
import com.briretix.student.lib.activity.qaDetail;
import com.briretix.student.lib.service.DataService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the tutoring tests: 辅导 list → detail → player, ask → choose classes. */
abstract class QaBase extends AppTest {
    Main main;
    PullToRefreshListView list;
    ActivityController<qaDetail> shown;

    /** Logs in, taps 辅导 and waits for its first page with the group names. */
    void openTutor(String user) {
        main = loginToMain(user).get();
        main.findViewById(R.id.nb_tutor).performClick();
        waitUntil(() -> (list = main.findViewById(R.id.lv_qa)) != null && rows(list).getCount() == 10 && !text(row(list, 0), R.id.qa_group).isEmpty());
        shadowOf(main).clearNextStartedActivities(); // the newest is popped first: drop the stale ones
    }

    /** A finger pulls the list down from its top and lets go. */
    void pull() {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] { { 0, 100 }, { 2, 130 }, { 2, 180 }, { 2, 400 }, { 1, 400 } })
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
    }

    static BaseAdapter rows(PullToRefreshListView l) {
        return (BaseAdapter) ((HeaderViewListAdapter) l.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    static View row(PullToRefreshListView l, int i) {
        return rows(l).getView(i, null, l.getRefreshableView());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps row i (the list's pull header is position 0); the screen it starts. */
    static Intent tap(Activity from, PullToRefreshListView l, int i) {
        l.getRefreshableView().performItemClick(null, i + 1, 0);
        return waitForStarted(from);
    }

    /** qaDetail as a tap on row i of 辅导 starts it, its answers loaded. */
    qaDetail detail(int i) {
        qaDetail d = (shown = Robolectric.buildActivity(qaDetail.class, tap(main, list, i)).setup()).get();
        waitUntil(() -> rows(d.findViewById(R.id.lv_qa_detail)).getCount() > 0);
        return d;
    }

    /** The player 追问 on the newest answer of row i starts. */
    Intent zhuiwen(int i) {
        qaDetail d = detail(i);
        row(d.findViewById(R.id.lv_qa_detail), 0).findViewById(R.id.zhuiwen).performClick();
        Intent p = waitForStarted(d);
        shown.destroy(); // it finished; else it would also take (and reverse) the next detail answer
        return p;
    }

    static WebView web(Activity player) {
        return (WebView) ((ViewGroup) player.findViewById(R.id.activity_main)).getChildAt(0);
    }

    /** Builds the player and lets its page finish. */
    static p403player_n player(Intent i) {
        p403player_n p = Robolectric.buildActivity(p403player_n.class, i).setup().get();
        shadowOf(web(p)).getWebViewClient().onPageFinished(web(p), shadowOf(web(p)).getLastLoadedUrl());
        return p;
    }

    /** The broadcasts of this action sent so far. */
    static List<Intent> sent(String action) {
        List<Intent> all = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        all.removeIf(i -> !action.equals(i.getAction()));
        return all;
    }

    static Intent last(String action) {
        List<Intent> l = sent(action);
        return l.get(l.size() - 1);
    }

    /** Waits until every request queued so far is answered (the DataService answers in order). */
    static void flush() {
        int n = sent("get_user_info").size();
        DataService.getService().getUserInfo(AppLike.getAppLike().getToken());
        waitUntil(() -> sent("get_user_info").size() > n);
        shadowOf(Looper.getMainLooper()).idle();
    }

    ask openAsk(String user) {
        openTutor(user);
        main.findViewById(R.id.tv_ask).performClick();
        return Robolectric.buildActivity(ask.class, waitForStarted(main)).setup().get();
    }

    /** 选择班级 from ask, once the groups are listed. */
    static RecyclerView chooseClass(ask a) {
        a.findViewById(R.id.rl_choose_class).performClick();
        Activity c = Robolectric.buildActivity(fragmentContainer.class, waitForStarted(a)).setup().get();
        RecyclerView rv = c.findViewById(R.id.class_recycler);
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        return rv;
    }

    /** Taps these groups, then 确定. */
    static void choose(RecyclerView rv, int... groups) {
        for (int g : groups)
            rv.findViewHolderForAdapterPosition(g).itemView.performClick();
        ((View) rv.getParent()).getRootView().findViewById(R.id.sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
