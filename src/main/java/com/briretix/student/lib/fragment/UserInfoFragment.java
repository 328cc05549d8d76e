package com.briretix.student.lib.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.ImageUtil;
import com.briretix.student.lib.util.Res;
import com.briretix.student.lib.util.ToastUtil;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 个人信息: avatar, name (editable, saved on the server and in AppLike) and login name.
 */
public class UserInfoFragment extends BaseFragment implements View.OnClickListener {
    Logger logger = Logger.getLogger(UserInfoFragment.class);
    Context mContext;
    EditText etName;
    BroadcastReceiver receiver;
    // 提交中的新名字
    String newName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);
        mContext = getActivity();
        ((TextView) view.findViewById(R.id.tv_user_info_title)).setText(getArguments().getString("title"));
        ImageView avatar = view.findViewById(R.id.iv_user_info_avatar);
        String picUrl = Res.getRealImgUrl(appLike.getStuLoginInfo().getObj().getAvatarUrl());
        BitmapDrawable textImage = new BitmapDrawable(mContext.getResources(), ImageUtil.createTextImage(appLike.getName()));
        UrlImageViewHelper.setUrlDrawable(avatar, picUrl, textImage);
        etName = view.findViewById(R.id.et_user_info_name);
        etName.setText(appLike.getName());
        ((TextView) view.findViewById(R.id.tv_user_info_login_name)).setText(appLike.getUserLoginName());
        view.findViewById(R.id.bt_user_info_save).setOnClickListener(this);
        view.findViewById(R.id.tv_user_info_back).setOnClickListener(this);
        initBroadCast();
        return view;
    }

    private void initBroadCast() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("rename_succ".equals(intent.getAction())) {
                    appLike.setName(newName);
                    ToastUtil.showShort(mContext, R.string.nav_rename_succ);
                    getActivity().finish();
                } else {
                    ToastUtil.showShort(mContext, failMsg(intent.getStringExtra("data")));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("rename_succ");
        filter.addAction("rename_fail");
        mContext.registerReceiver(receiver, filter, BaseActivity.PRIVATE_BROADCAST, null);
    }

    /**
     * The server's msg, or the network error text when there is none.
     */
    private String failMsg(String data) {
        String msg = null;
        try {
            msg = new JSONObject(data).optString("msg", null);
        } catch (Exception e) {
            logger.debug("rename_fail " + data);
        }
        return TextUtils.isEmpty(msg) ? getString(R.string.dialog_content_network_err) : msg;
    }

    @Override
    public void onDestroyView() {
        mContext.unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_user_info_back) {
            getActivity().finish();
        } else if (v.getId() == R.id.bt_user_info_save) {
            String name = etName.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtil.showShort(mContext, R.string.nav_name_empty);
                return;
            }
            newName = name;
            DataService.getService().rename(appLike.getToken(), name);
        }
    }
}
