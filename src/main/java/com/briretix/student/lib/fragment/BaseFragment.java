package com.briretix.student.lib.fragment;

import android.app.Fragment;

import com.briretix.student.lib.AppLike;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's fragments: the AppLike state and page statistics, as BaseActivity does.
 */
public class BaseFragment extends Fragment {
    AppLike appLike = AppLike.getAppLike();

    /**
     * 统计用的页面名
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start and end are paired by getName(), so an override must return the same value in both
        // calls.
        MobclickAgent.onPageStart(getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getName());
    }
}
