/*
 * Small tile for one participant's video inside a upimeActivity, with a surface container, name
 * label, voice icons, full-screen button, status bar and optional medal count. The full-screen
 * button either closes the activity's current full-screen video or detaches this tile's surface,
 * records the tile's index in the activity's viewList as position, removes it from the list and
 * hands it to fullSceenVideo; FullScreenVideoView.resetVideo later puts the surface back with
 * setSurfaceView. Tapping the surface sends loginName for a teacher tile and toggles the status
 * bar otherwise.
 */
package com.briretix.student.lib.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.upimeActivity;

public class VideoView extends RelativeLayout implements View.OnClickListener {
	public boolean isTeacher = false;
	public boolean isFullScreen = false;
	public int position = 1;// 全屏前所在的位置
	public boolean isAudioEnable = true;
	public boolean isSelf = false;
	public boolean isAssistant = false;
	public String loginName;
	upimeActivity mActivity;
	TextView stuNameText;
	public SurfaceView mSurfaceView;
	RelativeLayout surfaceContainer;
	ImageView voiceImageEnable;
	ImageView voiceImageDisable;
	ImageView fullScreenImage;
	RelativeLayout statusRl;
	private ImageView iv_medal;
	private TextView tv_medal_count;

	public VideoView(Context context) {
		this(context, null);
	}

	public VideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The cast requires the context to be a upimeActivity, whose viewList, hasFullScreen and
		// fullScreenVideo onClick uses.
		mActivity = (upimeActivity) context;
		initView(context);
	}

	public void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.vedio_item_layout, this);
		surfaceContainer = findViewById(R.id.surfaceContainer);
		voiceImageEnable = findViewById(R.id.vedio_voice_enable);
		voiceImageDisable = findViewById(R.id.vedio_voice_disable);
		surfaceContainer.setOnClickListener(this);
		findViewById(R.id.rl_full_screen).setOnClickListener(this);
		fullScreenImage = findViewById(R.id.full_screen_image);
		stuNameText = findViewById(R.id.stu_name_text);
		statusRl = findViewById(R.id.rl_status);
	}

	public void setSurfaceView(SurfaceView surfaceView, RelativeLayout.LayoutParams params) {
		mSurfaceView = surfaceView;
		// The surface must have no parent yet, which is why the full-screen view empties its
		// container before calling this.
		surfaceContainer.addView(mSurfaceView, params);
	}

	public void setStuName(String stuName) {
		// 名字不能超过5 个字
		int MAX_COUNT = 5;
		// Truncation example: a 7-character name "ABCDEFG" becomes "ABCDE"; length counts UTF-16
		// chars.
		if (stuName.length() > MAX_COUNT) {
			stuName = stuName.substring(0, MAX_COUNT);
		}
		stuNameText.setText(stuName);
	}

	public void setTeacher(boolean state) {
		isTeacher = state;
	}

	public void setAssistant(boolean assistant) {
		isAssistant = assistant;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setSelf(boolean isMe) {
		isSelf = isMe;
	}

	public void setVoiceImage(boolean voiceEnabled) {
		// FullScreenVideoView.setVideoView reads this flag to choose its own voice icon.
		isAudioEnable = voiceEnabled;
		if (voiceEnabled) {
			voiceImageEnable.setVisibility(View.VISIBLE);
			voiceImageDisable.setVisibility(View.GONE);

		} else {
			voiceImageDisable.setVisibility(View.VISIBLE);
			voiceImageEnable.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rl_full_screen) {
			// Only one video is full-screen at a time, so pressing any tile's button then resets
			// the full-screen one rather than enlarging this tile.
			if (mActivity.hasFullScreen)// 已经有了全屏的，则关闭
			{
				mActivity.fullScreenVideo.resetVideo(false);
			} else {
				isFullScreen = true;
				// The surface leaves this container so it can be given another parent.
				surfaceContainer.removeView(mSurfaceView);
				// The index must be read before the removal below, since indexOf then returns -1;
				// a tile third in the list gets position 2.
				position = mActivity.viewList.indexOf(this);
				mActivity.viewList.remove(this);
				mActivity.fullSceenVideo(this);
			}
		} else {
			if (isTeacher)
			{
				// A tap on a teacher tile goes to the activity with this tile's loginName instead
				// of toggling the status bar.
				mActivity.sendLiveClassMessage(loginName);
			} else// 切换状态栏显示
			{
				if (statusRl.getVisibility() == View.VISIBLE) {
					statusRl.setVisibility(View.INVISIBLE);

				} else {
					statusRl.setVisibility(View.VISIBLE);
				}
			}

		}

	}

	public void showMedalCount(int count) {
		// The medal views are looked up and made visible on the first call only; later calls just
		// update the count, for example 3 shows "3".
		if (iv_medal == null) {
			iv_medal = findViewById(R.id.medal);
			tv_medal_count = findViewById(R.id.medal_count);
			iv_medal.setVisibility(View.VISIBLE);
			tv_medal_count.setVisibility(View.VISIBLE);
		}
		tv_medal_count.setText("" + count);
	}

	public void setTeacherBg() {

	}

	public void setMySelfBg() {

	}

	public void changeThemeColor(int theme) { // 1:浅色 其他:深色
		// Returns early if the status bar view was not found.
		if (null == statusRl) {
			return;
		}
		if (theme == 1) {
			this.fullScreenImage.setImageResource(R.drawable.full_screen);
			statusRl.setBackgroundColor(Color.rgb(245, 248, 250));
			// Both themes use 0.7 alpha so the video stays partly visible behind the bar and
			// label.
			statusRl.setAlpha(0.7f);
			// The name label's background must be a GradientDrawable for this cast and recolor to
			// work.
			GradientDrawable gd = (GradientDrawable) stuNameText.getBackground();
			gd.setColor(Color.rgb(245, 248, 250));
			stuNameText.setAlpha(0.7f);
		} else {
			this.fullScreenImage.setImageResource(R.drawable.fullscreen_black);
			statusRl.setBackgroundColor(Color.rgb(46, 48, 56));
			statusRl.setAlpha(0.7f);
			GradientDrawable gd = (GradientDrawable) stuNameText.getBackground();
			gd.setColor(Color.rgb(46, 48, 56));
			stuNameText.setAlpha(0.7f);
		}
	}

}
