/*
 * Base screen that reacts to app-wide session broadcasts and reports page views to Umeng
 * analytics. recvToken listens from onCreate to onDestroy for token-error, outdated-version and
 * close-all actions, and forwards most of them to handlerToken. handlerToken clears the saved
 * login and sends the user to an error or login screen. privateRecv listens only between onResume
 * and onPause, so its alert appears only on the screen in front. Subclasses that start other
 * screens for a result can pass the result on to a listener set with setListener.
 */
package com.briretix.student.lib.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.briretix.student.lib.AppLike;
import com.briretix.student.lib.R;
import com.briretix.student.lib.view.alertDialog;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
	public final static String ACTION_TOKEN_ERROR = "token error";
	public final static String ACTION_OLD_INTERFACE = "old_interface";
	public final static String DESTROY_BASE_ACTIVITY = "destroy_base_activity";
	public final static String ACTION_TOKEN_ERROR_NO_TIP = "token error no tip";
	/**
	 * Message codes that recvToken posts to handlerToken; each one matches one case in
	 * dispatchMessage.
	 */
	public static final int TOKEN_ERROR = 0;
	public static final int OLD_INTERFACE = 1;
	public static final int TOKEN_ERROR_NO_TIP = 2;
	/** Signature permission that the app's receivers ask of senders, so other apps' broadcasts don't reach them. */
	public final static String PRIVATE_BROADCAST = "com.briretix.student.lib.permission.PRIVATE_BROADCAST";
	AppLike appLike;
	Context mContext;

	/**
	 * Posts most actions to handlerToken as message codes. The close-all action finishes this
	 * screen directly, and any other action is ignored.
	 */
	BroadcastReceiver recvToken = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (ACTION_TOKEN_ERROR.equals(action)) {
				handlerToken.sendEmptyMessage(TOKEN_ERROR);
			} else if (ACTION_OLD_INTERFACE.equals(action)) {
				handlerToken.sendEmptyMessage(OLD_INTERFACE);
			} else if (DESTROY_BASE_ACTIVITY.equals(action)) {
				finish();
			} else if (ACTION_TOKEN_ERROR_NO_TIP.equals(action)) {
				handlerToken.sendEmptyMessage(TOKEN_ERROR_NO_TIP);
			}
		}
	};
	BroadcastReceiver privateRecv;

	Handler handlerToken = new Handler() {
		@Override
		public void dispatchMessage(Message message) {
			// sendEmptyMessage attaches no callback, so the base call only reaches the empty
			// handleMessage; the real work is done by the switch below.
			super.dispatchMessage(message);
			switch (message.what) {
			case TOKEN_ERROR:
				// Blanks the saved password hash and sets the last org id to -1 before this screen
				// closes. The no-tip case below does the same but opens Login without the error
				// screen.
				appLike.setPwdMd5("");
				appLike.setLastLoginOrgid(-1);
				// Every open screen gets the broadcast: the later starts reuse the first one's screen.
				Intent intentTokenError = new Intent(mContext, TokenErrorActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentTokenError);
				finish();
				break;
			case OLD_INTERFACE:// 提醒过期版本
				Toast.makeText(BaseActivity.this, R.string.version_old, Toast.LENGTH_LONG).show();
				break;
			case TOKEN_ERROR_NO_TIP:
				appLike.setPwdMd5("");
				appLike.setLastLoginOrgid(-1);
				Intent intentNotip = new Intent(mContext, Login.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentNotip);
				finish();
				break;
			}
		}
	};

	/**
	 * 监听其他activity中的结果返回
	 */
	public interface listener {
		/**
		 * Receives every onActivityResult of this screen unchanged, after the base class has
		 * handled it.
		 */
		void onActivityResultIn(int requestCode, int resultCode, Intent data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appLike = AppLike.getAppLike();
		mContext = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_TOKEN_ERROR);
		filter.addAction(ACTION_TOKEN_ERROR_NO_TIP);
		filter.addAction(ACTION_OLD_INTERFACE);
		filter.addAction(DESTROY_BASE_ACTIVITY);
		// Registered for the whole life of the screen, until onDestroy, so token errors also close
		// screens that sit in the background.
		registerReceiver(recvToken, filter, PRIVATE_BROADCAST, null);
		final Activity activity = BaseActivity.this;
		// Built once here but registered in onResume and unregistered in onPause, so only the
		// foreground screen shows the eye-protection exit alert.
		privateRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if ("ShowAlertBroadcast".equals(action)) {
					new alertDialog(activity, R.string.dialog_default_title, R.string.alert_content_eye_protect_exit, R.string.cancel).show();
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(recvToken);
		super.onDestroy();
	}

	/**
	 * Canonical name of the runtime subclass, used as the analytics page name. It is null for
	 * anonymous or local classes, and the lifecycle methods then skip the analytics calls.
	 */
	public String getName() {
		return getClass().getCanonicalName();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ShowAlertBroadcast");
		// Registered before the null check, so onPause, which unregisters before its own check,
		// always finds it registered.
		BaseActivity.this.registerReceiver(privateRecv, intentFilter, PRIVATE_BROADCAST, null);
		if (this.getName() == null)
			return;
		MobclickAgent.onPageStart(this.getName()); // 统计界面
		MobclickAgent.onResume(mContext); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseActivity.this.unregisterReceiver(privateRecv);
		if (this.getName() == null)
			return;
		MobclickAgent.onPageEnd(this.getName());
		MobclickAgent.onPause(mContext);
	}

	/**
	 * Holds at most one listener; setListener replaces it, and passing null switches forwarding
	 * off.
	 */
	listener mListener;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (null != mListener) {
			mListener.onActivityResultIn(requestCode, resultCode, data);
		}
	}

	public void setListener(listener myListener) {
		this.mListener = myListener;
	}
}
