/*
 * Builds the "Me" page header from the login info kept in appLike: avatar with a text-image
 * fallback, login name, display name, score and a days-left badge, then adds a teacher or student
 * panel by role. A get_user_info broadcast can update the score, and the stored value then wins
 * over the login-time score when setHeader runs on later resumes. The buttons open
 * fragmentContainer screens chosen by a fragment_content key, and the message button also clears a
 * stored red-dot flag.
 */
package com.briretix.student.lib.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.activity.fragmentContainer;
import com.briretix.student.lib.model.StudentInfoEntity;
import com.briretix.student.lib.model.UserInfoStuEntity;
import com.briretix.student.lib.util.ImageUtil;
import com.briretix.student.lib.util.Res;
import com.briretix.student.lib.util.ToastUtil;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class userFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Key under which appLike stores whether the message red dot shows.
     */
    public static final String ACTION_SHOW_NEWS_MSG = "action_show_news_msg";

    /**
     * Values of the login info's formal flag; setValidTime shows the badge only for
     * TEMPORARY_ACCOUNT and FULL_ACCOUNT.
     */
    public static final int FULL_ACCOUNT = 2;
    public static final int FORMAL_ACCOUNT = 1;
    public static final int TEMPORARY_ACCOUNT = 0;

    View view;
    Context mContext;
    ImageView user_img;
    TextView user_name;
    TextView user_id;
    TextView validTime;
    /**
     * Last positive score from a get_user_info answer; 0 means no such answer yet.
     */
    public long stu_score;
    LinearLayout user_score_layout;
    TextView user_score;
    ImageView imageRemind;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Clears the host's listener; the cast requires the host activity to be a BaseActivity.
     */
    @Override
    public void onDestroy() {
        ((BaseActivity) getActivity()).setListener(null);
        super.onDestroy();
    }

    @Override
    public String getName() {
        return "我的";
    }

    Logger logger = Logger.getLogger(userFragment.class);

    @Override
    public void onResume() {
        super.onResume();
        setHeader();
        // The display name is read again from the login info on each resume.
        user_name.setText(appLike.getStuLoginInfo().getObj().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_user, container, false);
        mContext = getActivity();
        // The receiver is registered with the activity context every time the view is created,
        // and unregistered when it is destroyed.
        initBroadCast();
        // Must precede setValidTime and setHeader, which write into the views it finds.
        initView();
        setValidTime();
        setHeader();
        // Adds the teacher or student panel unless it comes back with the page's saved state. The
        // transaction is an add, not a replace.
        if (savedInstanceState == null)
            addPanel();

        return view;
    }

    private void initView() {
        user_img = view.findViewById(R.id.user_img);
        user_name = view.findViewById(R.id.user_name);
        user_id = view.findViewById(R.id.user_id);
        validTime = view.findViewById(R.id.valid_time);
        user_score_layout = view.findViewById(R.id.user_score_layout);
        user_score = view.findViewById(R.id.user_score);
        imageRemind = view.findViewById(R.id.image_remind);
        view.findViewById(R.id.stu_message_bt).setOnClickListener(this);
        view.findViewById(R.id.stu_set_bt).setOnClickListener(this);
        user_img.setOnClickListener(this);
        view.findViewById(R.id.user_score_layout).setOnClickListener(this);

        if (appLike.getShowNews(ACTION_SHOW_NEWS_MSG)) {//消息红点提示
            imageRemind.setVisibility(View.VISIBLE);
        }
        user_id.setText(appLike.getUserLoginName());
    }

    /**
     * Resolves the avatar URL through Res and passes an image made from appLike's name as the
     * fallback drawable for UrlImageViewHelper. When the login-time score is zero or less, the
     * score row is left unchanged.
     */
    private void setHeader() {
        String picUrl = Res.getRealImgUrl(appLike.getStuLoginInfo().getObj().getAvatarUrl());
        BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), ImageUtil.createTextImage(appLike.getName()));

        UrlImageViewHelper.setUrlDrawable(user_img, picUrl, bitmapDrawable);

        long score = appLike.getStuLoginInfo().getObj().getScore();
        if (score > 0) {
            user_score_layout.setVisibility(View.VISIBLE);
            // stu_score stays 0 until a get_user_info response with a positive score arrives.
            // After that it takes priority over the login-time score of this page's user.
            if (stu_score == 0) {
                user_score.setText(mContext.getText(R.string.mine_get_score) + String.valueOf(score));//学生积分
            } else {
                user_score.setText(mContext.getText(R.string.mine_get_score) + String.valueOf(stu_score));
            }
        }
    }

    /**
     * Chooses the panel by appLike.isTeacher() and adds it to fl_content, using the child fragment
     * manager on API 17 and up and the activity's manager below that.
     */
    private void addPanel() {
        BaseFragment fragment;
        if (appLike.isTeacher()){
            fragment = new userFragmentT();//老师我
        } else {
            fragment = new userFragmentS();//学生我
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getChildFragmentManager().beginTransaction().add(R.id.fl_content, fragment).commit();
        } else {
            getFragmentManager().beginTransaction().add(R.id.fl_content, fragment).commit();
        }
    }

    /**
     * Shows the badge only when the login info has an object, a nonzero expiry time and a formal
     * flag of 0 or 2, and only for 1 to 90 days left; a past expiry leaves validDays at 0, so
     * nothing shows. The text is padded with two spaces on each side.
     */
    private void setValidTime() {
        int validDays = 0;
        StudentInfoEntity slEntity = appLike.getStuLoginInfo();
        if (slEntity.getObj() != null && slEntity.getObj().getExpire_date() != 0
                && (slEntity.getObj().getFormalFlag() == TEMPORARY_ACCOUNT
                || slEntity.getObj().getFormalFlag() == FULL_ACCOUNT)) {
            long timeLeft = slEntity.getObj().getExpire_date() - System.currentTimeMillis();
            if (timeLeft > 0){//向上取整如1.1天算2天
                // Whole days left plus one, e.g. 1.1 days gives 1 + 1 = 2; exactly 2 days also
                // gives 3, since the division drops the remainder before adding one.
                validDays = (int) (timeLeft / 1000 / 60 / 60 / 24) + 1;
            }
            if (validDays > 0 && validDays <= 90) {
                validTime.setVisibility(View.VISIBLE);
                validTime.setText("  " + mContext.getString(R.string.valid_time, validDays) + "  ");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One intent serves every button; only its extras differ by case.
        Intent intent = new Intent(getActivity(), fragmentContainer.class);
        switch (v.getId()) {
            case R.id.stu_message_bt:
                // The stored flag is cleared as well as the dot, so the dot stays hidden on later
                // views.
                appLike.setShowNews(ACTION_SHOW_NEWS_MSG, false);//点击后消除红点提醒
                imageRemind.setVisibility(View.INVISIBLE);
                intent.putExtra("title", getString(R.string.message));
                intent.putExtra("fragment_content", "msg");
                startActivity(intent);
                break;
            case R.id.stu_set_bt:
                intent.putExtra("title", getString(R.string.setting));
                intent.putExtra("fragment_content", "setting_student");
                startActivity(intent);
                break;
            case R.id.user_img:
                intent.putExtra("title", getString(R.string.user_info));
                intent.putExtra("no_title_bar", true);
                intent.putExtra("fragment_content", "user_info");
                startActivity(intent);
                break;
            case R.id.user_score_layout:
                intent.putExtra("title",getString(R.string.credit_record));
                intent.putExtra("fragment_content","user_score_record");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    boolean isNeedGotoCoupon = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration made in onCreateView, so each created view registers once
        // and unregisters once.
        mContext.unregisterReceiver(receiver);
    }


    /**
     * A new instance is created each time the view is created.
     */
    private BroadcastReceiver receiver;

    private void initBroadCast() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                if ("get_user_info".equals(action)) {
                    String responseString = intent.getStringExtra("get_user_info");
                    responseData(responseString);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("get_user_info");
        mContext.registerReceiver(receiver, filter, BaseActivity.PRIVATE_BROADCAST, null);
    }

    /**
     * On code 0, parses obj with Gson into UserInfoStuEntity and passes its score to showScore;
     * other codes show the network-error toast. A missing obj or bad JSON throws JSONException,
     * which is only printed.
     */
    private void responseData(String responseString) {//显示积分
        try {
            JSONObject resultObj = new JSONObject(responseString);
            int resultCode = resultObj.optInt("code", -1);
            if (resultCode == 0) {// 成功
                JSONObject resultObject = resultObj.getJSONObject("obj");
                UserInfoStuEntity stuInfo = new Gson().fromJson(resultObject.toString(), UserInfoStuEntity.class);

                long score = stuInfo.getScore();
                showScore(score);
            } else {
                ToastUtil.showShort(mContext, getString(R.string.dialog_content_network_err));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a positive score is shown and stored, so a zero or negative answer leaves the earlier
     * value on screen.
     */
    private void showScore(long score) {
        Log.e("分数", "--" + score);
        if (score > 0) {
            stu_score = score;
            user_score_layout.setVisibility(View.VISIBLE);
            user_score.setText(mContext.getText(R.string.mine_get_score) + String.valueOf(score));//学生积分
        }
    }
}
