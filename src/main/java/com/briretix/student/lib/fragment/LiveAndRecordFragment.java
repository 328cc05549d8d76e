/*
 * Hosts a live-class fragment and a recording fragment in the same container and switches between
 * them with two tabs. initNavigation removes any fragments left under the same tags, adds both,
 * hides the recording and shows the live list. A tab click hides the other fragment, restyles both
 * tabs, then shows the chosen one. On API 17 and later the child fragment manager is used, because
 * android.app.Fragment only has getChildFragmentManager from that level, and older devices fall
 * back to the activity's fragment manager.
 */
package com.briretix.student.lib.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briretix.student.lib.R;

/**
 * Title: 直播和回看
 */
public class LiveAndRecordFragment extends BaseFragment implements View.OnClickListener {
    Context mContext;
    TextView liveclassTv;
    TextView recordTv;
    RecordFragment recordFragment;
    LiveClassFragment liveClassFragment;
    RelativeLayout selectRl;

    public LiveAndRecordFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.live_and_record_layout, container, false);
        mContext = getActivity();
        initView(view);
        initNavigation();
        return view;
    }

    private void initView(View view) {
        liveclassTv = view.findViewById(R.id.liveclass_tv);
        recordTv = view.findViewById(R.id.record_tv);
        selectRl = view.findViewById(R.id.rl_select);
        recordTv.setOnClickListener(this);
        liveclassTv.setOnClickListener(this);
        // When the recording feature is disabled the tab bar is hidden, so only the live fragment,
        // shown by default, can be reached.
        if (appLike.getDisableRecordS()) { //验证是否关闭了回看功能
            selectRl.setVisibility(View.GONE);
        }
    }

    private void initNavigation() {
        liveClassFragment = new LiveClassFragment();
        recordFragment = new RecordFragment();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Fragments already registered under these tags, for example after the view is
            // recreated, are removed first so both containers' children are not added twice.
            Fragment liveFragment = getChildFragmentManager().findFragmentByTag("liveClassFragmentTag");
            if (liveFragment != null)
                getChildFragmentManager().beginTransaction().remove(liveFragment).commit();
            Fragment recordFrag = getChildFragmentManager().findFragmentByTag("recordFragmentTag");
            if (recordFrag != null)
                getChildFragmentManager().beginTransaction().remove(recordFrag).commit();

            // Both fragments share rl_container_live; the recording one is hidden right after
            // being added, so the live list is what appears first.
            getChildFragmentManager().beginTransaction().add(R.id.rl_container_live,
                    liveClassFragment, "liveClassFragmentTag").commit();
            getChildFragmentManager().beginTransaction().add(R.id.rl_container_live,
                    recordFragment, "recordFragmentTag").commit();
            getChildFragmentManager().beginTransaction().hide(recordFragment).commit();
            getChildFragmentManager().beginTransaction().show(liveClassFragment).commit();
        } else {
            // Same sequence as above on the activity's fragment manager for devices below API 17.
            Fragment liveFragment = getFragmentManager().findFragmentByTag("liveClassFragmentTag");
            if (liveFragment != null)
                getFragmentManager().beginTransaction().remove(liveFragment).commit();
            Fragment recordFrag = getFragmentManager().findFragmentByTag("recordFragmentTag");
            if (recordFrag != null)
                getFragmentManager().beginTransaction().remove(recordFrag).commit();

            getFragmentManager().beginTransaction().add(R.id.rl_container_live,
                    liveClassFragment, "liveClassFragmentTag").commit();
            getFragmentManager().beginTransaction().add(R.id.rl_container_live,
                    recordFragment, "recordFragmentTag").commit();
            getFragmentManager().beginTransaction().hide(recordFragment).commit();
            getFragmentManager().beginTransaction().show(liveClassFragment).commit();
        }
    }


    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.liveclass_tv) {
            // hideFragment hides the recording fragment and restyles the tabs only if it was
            // visible. Clicking the already active tab therefore changes nothing.
            hideFragment(R.id.liveclass_tv);
            if (liveClassFragment.isHidden()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    getChildFragmentManager().beginTransaction().show(liveClassFragment)
                            .commit();
                else
                    getFragmentManager().beginTransaction().show(liveClassFragment)
                            .commit();
            }
        } else if (viewId == R.id.record_tv) {
            hideFragment(R.id.record_tv);
            if (recordFragment.isHidden()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    getChildFragmentManager().beginTransaction().show(recordFragment)
                            .commit();
                else
                    getFragmentManager().beginTransaction().show(recordFragment).commit();
            }
        }
    }

    /**
     * The restyling sits inside the visibility checks, so tab colours and backgrounds change only
     * on an actual switch. The left background marks the live tab and the right background the
     * recording tab.
     */
    private void hideFragment(int viewId) {
        if (viewId == R.id.liveclass_tv) {
            if (!recordFragment.isHidden()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    getChildFragmentManager().beginTransaction().hide(recordFragment).commit();
                else
                    getFragmentManager().beginTransaction().hide(recordFragment).commit();
                liveclassTv.setBackgroundResource(R.drawable.liveclass_select_left_bg);
                liveclassTv.setTextColor(mContext.getResources().getColor(R.color.white));
                recordTv.setBackground(null);
                recordTv.setTextColor(mContext.getResources().getColor(R.color.black));
            }
        }
        if (viewId == R.id.record_tv) {
            if (!liveClassFragment.isHidden()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    getChildFragmentManager().beginTransaction().hide(liveClassFragment).commit();
                else
                    getFragmentManager().beginTransaction().hide(liveClassFragment).commit();
                liveclassTv.setBackground(null);
                liveclassTv.setTextColor(mContext.getResources().getColor(R.color.black));
                recordTv.setBackgroundResource(R.drawable.liveclass_select_right_bg);
                recordTv.setTextColor(mContext.getResources().getColor(R.color.white));
            }
        }
    }

}
