/*
 * Shows one VideoView's SurfaceView full-screen inside a upimeActivity. The caller hands over the
 * surface with addSurfaceView, which makes it fill rl_container, and the tile with setVideoView;
 * the voice icon follows that tile's audio flag. Tapping rl_reset calls resetVideo, which empties
 * the container, gives the surface back to the VideoView at the activity's small height and
 * margin, and lets the activity restore the tile. Tapping the container toggles the status bar
 * only when the video is the user's own.
 */
package com.briretix.student.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.upimeActivity;

public class FullScreenVideoView extends RelativeLayout implements View.OnClickListener {
	public boolean isTeacher = false;
	public boolean isSelf = false;
	upimeActivity mActivity;
	RelativeLayout rlContainer;
	public VideoView videoView;
	SurfaceView surfaceView;
	ImageView voiceImage;
	RelativeLayout statusRl;
	ImageView image_reset;
	TextView tv_name;

	public FullScreenVideoView(Context context) {
		this(context, null);
	}

	public FullScreenVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FullScreenVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The cast requires the context to be a upimeActivity; resetVideo later reads its sizes
		// and calls it back.
		mActivity = (upimeActivity) context;
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.full_screen_video, this);
		rlContainer = findViewById(R.id.rl_container);
		voiceImage = findViewById(R.id.voice_image);
		statusRl = findViewById(R.id.rl_status);
		// Both the container and the reset area send clicks to this one listener, and onClick
		// tells them apart by id.
		rlContainer.setOnClickListener(this);
		findViewById(R.id.rl_reset).setOnClickListener(this);
		image_reset = findViewById(R.id.reset_screen);
		tv_name = findViewById(R.id.user_name_text);
	}

	public void addSurfaceView(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
		RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rlContainer.addView(surfaceView, params);
	}

	public void setVideoView(VideoView videoView) {
		this.videoView = videoView;
		// Syncs the full-screen icon with the tile's current audio state; muteAudio needs
		// videoView already assigned, which the line above does.
		if (!videoView.isAudioEnable) {
			muteAudio();
		}
	}

	public void setTeacher(boolean state) {
		isTeacher = state;
	}

	public void setSelf(boolean isMe) {
		isSelf = isMe;
	}

	public void muteAudio() {
		// Updates the tile's isAudioEnable and icons through setVoiceImage as well as the
		// full-screen icon, so both views show the same audio state.
		videoView.setVoiceImage(false);
		voiceImage.setImageResource(R.drawable.voice_off_full_screen);
	}

	public void openAudio() {
		videoView.setVoiceImage(true);
		voiceImage.setImageResource(R.drawable.voice_open_full_screen);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rl_reset) {
			resetVideo(false);
		} else {
			if (isSelf)// 点击自己的视频，切换状态栏显示
			{
				if (statusRl.getVisibility() == View.VISIBLE) {
					statusRl.setVisibility(View.INVISIBLE);
				} else {
					statusRl.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	public void resetVideo(boolean isClose) {
		// Clears the flag that VideoView.onClick set when the tile went full-screen.
		videoView.isFullScreen = false;
		// The surface is detached first because an Android view can have only one parent; adding
		// it to the tile while still attached here would throw IllegalStateException.
		rlContainer.removeAllViews();
		RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mActivity.surfaceViewHeight);
		// The top margin is four times the activity's marginVideo, for example 10 gives 40.
		params.topMargin = mActivity.marginVideo * 4;
		videoView.setSurfaceView(surfaceView, params);
		// isClose is passed on to the activity unchanged; the reset button always passes false.
		mActivity.resetScreenVideo(videoView, isClose);
	}

	public void setBg(int theme) {
		// Theme 1 uses the light reset icon; any other value uses the black one.
		if (theme == 1) {
			image_reset.setImageResource(R.drawable.reset_screen);
		} else {
			image_reset.setImageResource(R.drawable.reset_black);
		}
	}

	public void setName(String name) {
		tv_name.setText(name);
	}
}
