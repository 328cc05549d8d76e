/*
 * Keeps the login session in a private SharedPreferences file so that it survives restarts, and
 * exposes it through one process-wide instance set in onCreate. saveLogin splits a login answer
 * JSON into typed keys, and keeps the nested obj and user objects as raw JSON strings. The getters
 * read these keys back with fixed defaults: "", -1, false or "{}". getStuLoginInfo and getUserInfo
 * rebuild model objects from the stored strings with Gson on every call. The static getAppLike and
 * every getter need onCreate to have run first, because appLike and sp are only assigned there.
 */
package com.briretix.student.lib;

import android.app.Application;
import android.content.SharedPreferences;

import com.briretix.student.lib.model.StudentInfoEntity;
import com.briretix.student.lib.model.TStudent;
import com.briretix.util.BriretixProp;
import com.google.gson.Gson;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 应用入口；登录状态保存在 SharedPreferences，重启后可自动登录
 */
public class AppLike extends Application {
    Logger logger = Logger.getLogger(AppLike.class);

    private static final String PREFS_NAME = "briretix_login";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_LOGIN_NAME = "loginName";
    private static final String KEY_PWD_MD5 = "pwdMd5";
    private static final String KEY_ORG_ID = "orgId";
    private static final String KEY_TEACHER = "teacher";
    private static final String KEY_SHOW_SS = "showSS";
    private static final String KEY_DISABLE_MALL = "disableMall";
    private static final String KEY_ENABLE_COUPON = "enableCoupon";
    private static final String KEY_DISABLE_RECORD_S = "disableRecordS";
    private static final String KEY_OBJ = "obj";
    private static final String KEY_USER = "user";
    /**
     * This is a prefix, not a full key: getShowNews and setShowNews append the caller's key, so
     * "showNews_" + "abc" gives "showNews_abc".
     */
    private static final String KEY_SHOW_NEWS = "showNews_";

    /**
     * Null until onCreate runs, so static callers must come after the Application is created.
     */
    private static AppLike appLike;
    private SharedPreferences sp;

    public static AppLike getAppLike() {
        return appLike;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appLike = this;
        // sp must be set before anything reads it, since every getter and setter goes through it.
        sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        BriretixProp.load(this);
    }

    /**
     * 保存登录应答：token、用户 id、登录名、机构、各开关、obj、user
     */
    public void saveLogin(String loginAnswerJson) {
        try {
            JSONObject o = new JSONObject(loginAnswerJson);
            // The loginName default is the name already stored, so an answer without loginName
            // keeps the old name instead of blanking it; the other missing fields fall back to "",
            // -1 or false.
            SharedPreferences.Editor editor = sp.edit()
                    .putString(KEY_TOKEN, o.optString("token", ""))
                    .putInt(KEY_USER_ID, o.optInt("userId", -1))
                    .putString(KEY_LOGIN_NAME, o.optString("loginName", getUserLoginName()))
                    .putBoolean(KEY_TEACHER, o.optBoolean("teacher", false))
                    .putBoolean(KEY_SHOW_SS, o.optBoolean("showSS", false))
                    .putBoolean(KEY_DISABLE_MALL, o.optBoolean("disableMall", false))
                    .putBoolean(KEY_ENABLE_COUPON, o.optBoolean("enableCoupon", false))
                    .putBoolean(KEY_DISABLE_RECORD_S, o.optBoolean("disableRecordS", false));
            // orgId is written only when the answer has it, so an answer without orgId keeps the
            // last saved org instead of overwriting it with -1.
            if (o.has("orgId")) {
                editor.putInt(KEY_ORG_ID, o.optInt("orgId", -1));
            }
            JSONObject obj = o.optJSONObject("obj");
            // A missing obj or user is stored as "{}", so getStuLoginInfo and getUserInfo always
            // have a JSON object to parse.
            editor.putString(KEY_OBJ, obj == null ? "{}" : obj.toString());
            JSONObject user = o.optJSONObject("user");
            editor.putString(KEY_USER, user == null ? "{}" : user.toString());
            // All the edits above are written together by this one apply.
            editor.apply();
        } catch (JSONException e) {
            // On unparseable input nothing is written, so the previously saved login stays.
            logger.error("bad login answer", e);
        }
    }

    public String getToken() {
        return sp.getString(KEY_TOKEN, "");
    }

    /** token 做 UTF-8 URL 编码，用于拼接地址 */
    public String getEncodeToken() {
        try {
            // Encoded so that characters such as '+' or '&' in the token do not break a query
            // string.
            return URLEncoder.encode(getToken(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return getToken();
        }
    }

    public void setPwdMd5(String pwdMd5) {
        sp.edit().putString(KEY_PWD_MD5, pwdMd5).apply();
    }

    public String getPwdMd5() {
        return sp.getString(KEY_PWD_MD5, "");
    }

    public void setLastLoginOrgid(int orgId) {
        sp.edit().putInt(KEY_ORG_ID, orgId).apply();
    }

    public int getLastLoginOrgid() {
        // -1 means no org has been saved yet.
        return sp.getInt(KEY_ORG_ID, -1);
    }

    public void setUserLoginName(String loginName) {
        sp.edit().putString(KEY_LOGIN_NAME, loginName).apply();
    }

    public String getUserLoginName() {
        return sp.getString(KEY_LOGIN_NAME, "");
    }

    public int getBriretixUserId() {
        // -1 when nothing has been saved or the answer had no userId.
        return sp.getInt(KEY_USER_ID, -1);
    }

    public String getName() {
        // Reparses the stored obj on each call; with no login saved it reads an empty object.
        return getStuLoginInfo().getObj().getName();
    }

    /** 改名，同时更新保存的 obj.name */
    public void setName(String name) {
        try {
            // Read-modify-write of the stored obj string, so its other fields survive; with
            // nothing saved it starts from an empty object.
            JSONObject obj = new JSONObject(sp.getString(KEY_OBJ, "{}"));
            obj.put("name", name);
            sp.edit().putString(KEY_OBJ, obj.toString()).apply();
        } catch (JSONException e) {
            logger.error("set name", e);
        }
    }

    public boolean isTeacher() {
        return sp.getBoolean(KEY_TEACHER, false);
    }

    /** 登录应答的 obj */
    public StudentInfoEntity getStuLoginInfo() {
        // The stored obj is wrapped back in {"obj": ...} because StudentInfoEntity models the
        // outer answer; for example, stored {"name":"A"} becomes {"obj":{"name":"A"}}.
        return new Gson().fromJson("{\"obj\":" + sp.getString(KEY_OBJ, "{}") + "}", StudentInfoEntity.class);
    }

    /** 登录应答的 user，是一个 TStudent */
    public Object getUserInfo() {
        // Declared as Object but built as a TStudent, so callers cast it, as SSActivity does.
        return new Gson().fromJson(sp.getString(KEY_USER, "{}"), TStudent.class);
    }

    public boolean getShowNews(String key) {
        return sp.getBoolean(KEY_SHOW_NEWS + key, false);
    }

    public void setShowNews(String key, boolean show) {
        sp.edit().putBoolean(KEY_SHOW_NEWS + key, show).apply();
    }

    public boolean isShowSS() {
        return sp.getBoolean(KEY_SHOW_SS, false);
    }

    public boolean isDisableMall() {
        return sp.getBoolean(KEY_DISABLE_MALL, false);
    }

    public boolean getEnableCoupon() {
        return sp.getBoolean(KEY_ENABLE_COUPON, false);
    }

    public boolean getDisableRecordS() {
        return sp.getBoolean(KEY_DISABLE_RECORD_S, false);
    }
}
