/*
 * Logs the user in with a login name and the MD5 of the password, and logs in automatically when a
 * name and an MD5 are already saved. Both paths go through login, which remembers the pending pair
 * and asks DataService for a login. The result comes back as a login_succ or login_fail broadcast.
 * On success the answer is saved through AppLike together with the pending name, the MD5 and the
 * answer's orgId, and Main opens.
 */
package com.briretix.student.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.briretix.student.lib.R;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.ToastUtil;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 登录: login name + password; logs in by itself with the saved name and password md5.
 */
public class Login extends BaseActivity {
    Logger logger = Logger.getLogger(Login.class);
    EditText etLoginName;
    EditText etPassword;
    // 正在登录的用户名和密码md5, 成功后保存
    String loginName;
    String pwdMd5;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("login_succ".equals(action)) {
                loginSucc(intent.getStringExtra("data"));
            } else if ("login_fail".equals(action)) {
                String msg = intent.getStringExtra("msg");
                // No msg is treated as a network failure; otherwise the server's own message is
                // shown.
                if (msg == null)
                    ToastUtil.showNetErrorShort(Login.this);
                else
                    ToastUtil.showShort(Login.this, msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etLoginName = findViewById(R.id.et_login_name);
        etPassword = findViewById(R.id.et_password);
        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etLoginName.getText().toString().trim();
                String password = etPassword.getText().toString();
                // The name is trimmed but the password is not, so spaces in a password count.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
                    ToastUtil.showShort(Login.this, R.string.nav_login_empty);
                    return;
                }
                // Only the hash is passed on and later stored, never the typed password.
                login(name, md5(password));
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction("login_succ");
        filter.addAction("login_fail");
        // Only senders holding PRIVATE_BROADCAST reach this receiver.
        registerReceiver(receiver, filter, PRIVATE_BROADCAST, null);

        // 自动登录: token出错时BaseActivity会清空pwd md5
        String savedName = appLike.getUserLoginName();
        String savedMd5 = appLike.getPwdMd5();
        if (!TextUtils.isEmpty(savedName) && !TextUtils.isEmpty(savedMd5)) {
            etLoginName.setText(savedName);
            // The receiver is already registered above, so the reply to this automatic request is
            // caught.
            login(savedName, savedMd5);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void login(String name, String md5) {
        loginName = name;
        pwdMd5 = md5;
        // The last saved org id is sent along, or -1 if none was ever saved.
        DataService.getService().login(name, md5, appLike.getLastLoginOrgid());
    }

    private void loginSucc(String data) {
        int orgId;
        try {
            // Parsed first so that a malformed answer stops here, before anything is saved.
            orgId = new JSONObject(data).optInt("orgId", -1);
        } catch (JSONException e) {
            logger.error("login answer", e);
            ToastUtil.showNetErrorShort(this);
            return;
        }
        // saveLogin runs before the setters, so the pending name and this orgId override what it
        // wrote; an answer without orgId leaves -1 stored here.
        appLike.saveLogin(data);
        appLike.setUserLoginName(loginName);
        appLike.setPwdMd5(pwdMd5);
        appLike.setLastLoginOrgid(orgId);
        startActivity(new Intent(this, Main.class));
        finish();
    }

    /**
     * 小写十六进制的md5
     */
    static String md5(String text) {
        try {
            // The text is hashed as its UTF-8 bytes.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Java platforms are required to support MD5 and UTF-8, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }
}
