/*
 * Shows an audio item: a text label, a static icon, and a frame animation taken from the
 * background of an image in the inflated layout. startAnim hides the icon and runs the animation,
 * and stopAnim reverses both; isPlaying records which of the two states is current. The view also
 * carries a sign string, a page id and x/y positions for callers to store and read back, and it
 * consumes the touches it receives.
 */
package com.briretix.student.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.CheckHomeWorkActivity;

public class AudioImageView extends RelativeLayout{
	CheckHomeWorkActivity mActivity;
	View view;
	TextView audioText;
	ImageView audioAnimImage;
	ImageView audioIcon;
	AnimationDrawable audioAnim;
	public boolean isPlaying;
	String text;
	String sign;
	int pageId;
	ImageView rlAudio;
	public AudioImageView(Context context) {
		super(context);
		initView(context);
	}
	public AudioImageView(Context context,AttributeSet set)
	{
		super(context,set);
		// Only this constructor reads the styled text attribute and shows it on the label; the
		// other constructors leave text null.
		TypedArray array = context.obtainStyledAttributes(set,R.styleable.AudioImageView);

        text = array.getString(R.styleable.AudioImageView_aiv_text);
        array.recycle();
		initView (context);
		audioText.setText(text);
	}
	public AudioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		initView (context);
	}
	public void initView(Context context){
		// The cast requires the hosting context to be a CheckHomeWorkActivity; any other context
		// throws ClassCastException while the view is being built.
		mActivity = (CheckHomeWorkActivity) context;
		// Inflating with this as root attaches the layout as children, so the findViewById calls
		// below can find its ids.
		this.view = LayoutInflater.from(context).inflate(R.layout.audio_image_layout,this);
		audioText =  findViewById(R.id.audio_text);
		audioIcon = findViewById(R.id.audio_icon);
		audioAnimImage = findViewById(R.id.audio_anim);
		// The background of audio_anim must be an AnimationDrawable in the layout, or this cast
		// throws.
		audioAnim = (AnimationDrawable) audioAnimImage.getBackground();
		rlAudio = findViewById(R.id.rl_audio);
	}
	public void startAnim(){
		audioIcon.setVisibility(View.INVISIBLE);
		audioAnim.start();
		// Public flag so callers can check whether the animation is running before calling
		// stopAnim.
		isPlaying = true; 
	}
	public void stopAnim(){
		audioIcon.setVisibility(View.VISIBLE);
		audioAnim.stop();
		isPlaying = false;
	}
	public void setText(String text){
		audioText.setText(text);
	}
	public void setSign(String sign){
		this.sign = sign;
	}
	public String getSign(){
		return sign;
	}
	public void setPageId(int pageId){
		this.pageId = pageId;
	}
	public int getPageId(){
		return pageId;
	}
	int xPosition;
	int yPosition;
	public int getxPosition() {
		return xPosition;
	}
	public void setxPosition(int xPosition) {
		this.xPosition = xPosition;
	}
	public int getyPosition() {
		return yPosition;
	}
	public void setyPosition(int yPosition) {
		this.yPosition = yPosition;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		
		// Both branches return true, so every action, including ACTION_DOWN, is consumed and the
		// rest of the gesture keeps coming to this view.
		if(action != MotionEvent.ACTION_DOWN )
			return true;
		return true;
		
	}
	
}
