/*
 * Student panel placed under the "Me" page: six rows, each opening another screen when tapped. The
 * account row shows only when appLike.isShowSS() is true. Disabling the mall hides both order and
 * coupon; otherwise coupon is hidden unless coupons are enabled.
 */
package com.briretix.student.lib.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.SSActivity;
import com.briretix.student.lib.activity.fragmentContainer;

import org.apache.log4j.Logger;

public class userFragmentS extends BaseFragment implements View.OnClickListener {
    /**
     * Same text as userFragment.ACTION_SHOW_NEWS_MSG, but declared here as a non-final static.
     */
    public static String ACTION_SHOW_NEWS_MSG = "action_show_news_msg";

    View view;

    Logger logger = Logger.getLogger(userFragmentS.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_user_s, container, false);

        view.findViewById(R.id.rl_schedule).setOnClickListener(this);
        view.findViewById(R.id.rl_my_class).setOnClickListener(this);
        view.findViewById(R.id.rl_week_study).setOnClickListener(this);
        view.findViewById(R.id.rl_acount).setOnClickListener(this);
        view.findViewById(R.id.rl_my_order).setOnClickListener(this);
        view.findViewById(R.id.rl_coupon).setOnClickListener(this);

        if (!appLike.isShowSS()) {
            view.findViewById(R.id.rl_acount).setVisibility(View.GONE);

        }
        // The mall flag is checked first, so the coupon flag matters only when the mall is on.
        if (appLike.isDisableMall()) {
            view.findViewById(R.id.rl_my_order).setVisibility(View.GONE);
            view.findViewById(R.id.rl_coupon).setVisibility(View.GONE);
        } else {
            if (!appLike.getEnableCoupon()) {
                view.findViewById(R.id.rl_coupon).setVisibility(View.GONE);
            }
        }
        return view;
    }
    /**
     * Public entry that opens the same coupon screen as the coupon row.
     */
    public void goToMyCoupon(){
        Intent intent = new Intent(getActivity(), fragmentContainer.class);
        intent.putExtra("title",getString(R.string.coupon));
        intent.putExtra("fragment_content","coupon");
        startActivity(intent);

    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Left null for the class and account rows, which start their screens without it.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_schedule://课表
                intent = new Intent(getActivity(), fragmentContainer.class);
                intent.putExtra("fragment_content", "my_schedule");
                intent.putExtra("title", getString(R.string.my_schdule));
                startActivity(intent);
                break;

            case R.id.rl_my_class://我的班级
                // Passes the fragment class through fragmentContainer's builder instead of a
                // string key.
                fragmentContainer.build(getActivity()).putExtra("fragment_content_class", myClassFragment.class).putExtra("no_title_bar", true).start();
                break;

            case R.id.rl_week_study://下周可学
                intent = new Intent(getActivity(), fragmentContainer.class);
                intent.putExtra("fragment_content", "my_week_paper");
                intent.putExtra("no_title_bar", true);
                startActivity(intent);
                break;


            case R.id.rl_acount:
                // Opens SSActivity directly rather than through fragmentContainer.
                startActivity(new Intent(getActivity(), SSActivity.class));
                break;
            case R.id.rl_my_order:
                intent = new Intent(getActivity(), fragmentContainer.class);
                intent.putExtra("title", getString(R.string.complete_order));
                intent.putExtra("fragment_content", "my_order");
                startActivity(intent);
                break;
            case R.id.rl_coupon:
                intent = new Intent(getActivity(), fragmentContainer.class);
                intent.putExtra("title",getString(R.string.coupon));
                intent.putExtra("fragment_content","coupon");
                startActivity(intent);
                break;

        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
