package com.briretix.student.lib.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.fragmentContainer;

/**
 * 老师的“我的”：我的课表、我的班级
 */
public class userFragmentT extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_t, container, false);
        view.findViewById(R.id.rl_schedule).setOnClickListener(this);
        view.findViewById(R.id.rl_my_class).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_schedule) {//课表
            Intent intent = new Intent(getActivity(), fragmentContainer.class);
            intent.putExtra("fragment_content", "my_schedule");
            intent.putExtra("title", getString(R.string.my_schdule));
            startActivity(intent);
        } else if (id == R.id.rl_my_class) {//我的班级
            fragmentContainer.build(getActivity()).putExtra("fragment_content_class", myClassFragment.class).putExtra("no_title_bar", true).start();
        }
    }
}
