package com.briretix.student.lib.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.activity.Login;

/**
 * 设置: log out.
 */
public class SettingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        view.findViewById(R.id.bt_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清掉密码, 下次启动不再自动登录
                appLike.setPwdMd5("");
                appLike.setLastLoginOrgid(-1);
                getActivity().sendBroadcast(new Intent(BaseActivity.DESTROY_BASE_ACTIVITY));
                startActivity(new Intent(getActivity(), Login.class));
            }
        });
        return view;
    }
}
