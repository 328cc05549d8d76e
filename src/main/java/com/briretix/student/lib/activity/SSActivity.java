/*
 * Shows the stored account: the display name, the login name, the school from the saved user and
 * the expiry date from the saved login obj, all read through AppLike.
 */
package com.briretix.student.lib.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.model.StudentInfoEntity;
import com.briretix.student.lib.model.TStudent;
import com.briretix.util.TimeUtil;

/**
 * 账号：当前登录的账号信息
 */
public class SSActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ss);
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_name)).setText(appLike.getName());
        ((TextView) findViewById(R.id.tv_login_name)).setText(appLike.getUserLoginName());
        TStudent user = (TStudent) appLike.getUserInfo();
        if (user != null) {
            ((TextView) findViewById(R.id.tv_school)).setText(user.getSchool());
        }
        StudentInfoEntity info = appLike.getStuLoginInfo();
        // An expiry of 0, or a missing info or obj, is shown as a dash instead of a date.
        long expire = info != null && info.getObj() != null ? info.getObj().getExpire_date() : 0;
        ((TextView) findViewById(R.id.tv_expire)).setText(expire == 0 ? "—" : TimeUtil.format(expire, TimeUtil.formatStringYMD));
    }
}
