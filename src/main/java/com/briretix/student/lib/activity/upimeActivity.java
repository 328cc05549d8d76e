/*
 * Runs a live class screen: a web page loaded in a WebView drives an Agora RtcEngine through
 * methods it calls on this activity, and the activity lays the resulting video tiles out in a
 * scrolling column beside the page. The page first calls setupAgoreSDK, which creates the engine,
 * joins the channel and adds the local tile. Engine callbacks then add, hide or remove remote
 * tiles, and every tile asks the page for user details through window.getUserInfoByMediaId before
 * it is shown. viewList, viewContainer, fullScreenVideo and currentRole are shared between the
 * engine callbacks, the JavaScript bridge thread and the UI thread, and view changes are always
 * posted with runOnUiThread. Photo capture and gallery picks go through PictureProcess, and the
 * picked image goes back to the page as a base64 data URL.
 */
package com.briretix.student.lib.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.briretix.student.lib.R;
import com.briretix.student.lib.util.Res;
import com.briretix.student.lib.view.FullScreenVideoView;
import com.briretix.student.lib.view.MyToast;
import com.briretix.student.lib.view.VideoView;
import com.briretix.student.lib.view.WebViewWrapper;
import com.briretix.util.BriretixProp;
import com.briretix.util.IOStream;

import id.zelory.compressor.Compressor;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.soulwolf.image.picturelib.PictureFrom;
import net.soulwolf.image.picturelib.PictureProcess;
import net.soulwolf.image.picturelib.exception.CameraOpenException;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also the JavaScript bridge object, registered under two names, and the click
 * listener for the dialog buttons and the hide/show video toggles.
 */
public class upimeActivity extends BaseActivity implements View.OnClickListener{
    public static final String TYPE="listener";
    /**
     * Null until the page calls setupAgoreSDK, so onClose, onDestroy and the picture callbacks
     * check it before use; initVedioEngine replaces it if the page sets up the SDK again.
     */
    RtcEngine mRtcEngine;
    PictureProcess mPictureProcess;
    BroadcastReceiver receiver;
    /**
     * Extra key and value that the system puts on ACTION_CLOSE_SYSTEM_DIALOGS when the Home key is
     * pressed; initBroadcast matches on them.
     */
    final String SYSTEM_DIALOG_REASON_KEY = "reason";
    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    /**
     * Array from the page's setupAgoreSDK call; index 5 is the app id, 2 the local uid, 4 the
     * channel name and 3 the join key, as passed to initVedioEngine.
     */
    JSONArray vedioInfo;
    ScrollView scrollView;
    LinearLayout viewContainer;
    /**
     * Kept in the same order as viewContainer's children: addSurfaceView inserts into both at the
     * same index, with the speaker first, then the assistant, then students in arrival order.
     */
    public CopyOnWriteArrayList<VideoView> viewList=new CopyOnWriteArrayList<>(); // the page's bridge thread reads it too
    WebViewWrapper webView;
    Logger logger = Logger.getLogger(upimeActivity.class);
    AlertDialog dialog;
    /**
     * Non-null only between fullSceenVideo and resetScreenVideo; mute and camera events check it
     * first, because the enlarged tile is not in viewContainer.
     */
    public FullScreenVideoView fullScreenVideo;
    View contentView;
    RelativeLayout rlFullScreen,rl_screen_share;
    int screenWidth;
    int screenHeight;
    /**
     * Media uid of this device, set in initVedioEngine and compared with tile ids to find the
     * local tile.
     */
    int localViewUid;
    public int marginVideo;
    /**
     * Tile height in pixels: 45dp from initVideoSize until getLeftBarWidthCb recomputes it from
     * the page layout, so tiles created before that callback use the smaller default.
     */
    public int surfaceViewHeight;
    /**
     * Width of the page's left bar in dp, as returned by the page script in getLeftBarWidth.
     */
    int valueMargin;
    /**
     * Left margin in pixels of the tile column; also the width of the full-screen area and, less
     * 10dp, of the screen-share area.
     */
    int scrollMarginLeft;
    private int fun_index=2;//1为共享,此时不加载视频列表
    /**
     * Overwritten by handleUserInfoString on every lookup, so it holds the role from the latest
     * page answer; getUserInfoByMediaId and addSurfaceView read it to decide where a staff tile
     * goes.
     */
    private String currentRole="";//角色(assistant助教 speaker主讲 listener观众)
    /**
     * Engine event handler; each view change it causes is posted with runOnUiThread, and user
     * details are fetched from the page before a tile is changed by video state.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {

            // Sends only the receive quality to the page, once for every report the engine
            // delivers, whatever the uid.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    webView.evaluateJavascript(String.format("window.updateNetQuality(%d)", rxQuality),null);
                }
            });

        }

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, final int elapsed) {
        }
        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
            super.onRemoteVideoStats(stats);
        }
        @Override
        public void onLeaveChannel(RtcStats stats) {
            // Leaving the channel always ends the activity, so both onClose and onDestroy lead
            // here.
            super.onLeaveChannel(stats);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("zh", "onLeaveChannel: ");
                    finish();
                }
            });

        }

        @Override
        public void onConnectionInterrupted() {
            super.onConnectionInterrupted();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On an interrupted connection the local streams are muted and the local tile
                    // is removed from both the container and viewList; a later setupAgoreSDK call
                    // would be needed to add it back.
                    mRtcEngine.muteLocalAudioStream(true);
                    mRtcEngine.muteLocalVideoStream(true);
                    // Removes from the container and the list at the same index, which relies on
                    // the two being in the same order.
                    for(int i=0;i<viewList.size();i++){
                        if(viewList.get(i).getId()==localViewUid)
                        {
                            viewContainer.removeView(viewList.get(i));
                            viewList.remove(i);
                        }
                    }
                    isNeedHide();
                }
            });
        }

        @Override
        public void onUserOffline(final int uid, int reason) {
            Log.d("zh", "onUserOffline: "+uid);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uids above 10 are camera tiles in the column; uids of 10 or less are handled
                    // as the screen share, so its container is emptied and hidden instead.
                    if(uid>10){
                        for(int i=0;i<viewList.size();i++){
                            if(viewList.get(i).getId()==uid){
                                viewContainer.removeView(viewList.get(i));
                                viewList.remove(i);
                            }
                        }
                        isNeedHide();
                    }else{
                        rl_screen_share.removeAllViews();
                        rl_screen_share.setVisibility(View.GONE);
                    }


                }
            });
        }

        @Override
        public void onUserMuteAudio(final int uid, final boolean muted) {
            Log.d("zh", "onUserMuteAudio: "+uid+" muted:"+muted);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the muted user is the enlarged tile, its own audio control is updated;
                    // otherwise only the voice icon on the matching column tile changes.
                    if(fullScreenVideo!=null&&fullScreenVideo.videoView.getId()==uid){
                        if(muted){
                            fullScreenVideo.muteAudio();
                        }else{
                            fullScreenVideo.openAudio();
                        }
                    }else{
                        for(int i=0;i<viewList.size();i++){
                            VideoView videoView=viewList.get(i);
                            if(videoView.getId()==uid){
                                if(muted){
                                    videoView.setVoiceImage(false);
                                }else{
                                    videoView.setVoiceImage(true);
                                }
                            }
                        }
                    }
                }
            });

        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            Log.d("zh", "onUserMuteVideo: "+uid+" muted:"+muted);
            // Runs on a new thread that waits 1.5 seconds, then asks the page for the user's type
            // bits; the tile's visibility follows bit 2 of that answer, not the muted argument.
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    getUserInfo(uid,new UserInfoCallBack() {
                        @Override
                        public void callBack(final int userUid, String loginName, String name, final int type, String identity) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("zh", "onUserMuteVideo: "+userUid+" muted:"+muted+" type:"+type);
                                    // Bit 2 of type marks a user with video on, e.g. type 5
                                    // (binary 101) has video and audio, type 1 has audio only.
                                    final boolean hasVideo = (type & (1 << 2)) > 0;
                                    // An enlarged tile whose user has no video is sent back to the
                                    // column with resetVideo(true); in every other case column
                                    // tiles are shown or hidden and the hide button is updated.
                                    if(fullScreenVideo!=null&&fullScreenVideo.videoView.getId()==userUid&&!hasVideo){
                                        fullScreenVideo.resetVideo(true);
                                    }else {
                                        for(int i=0;i<viewList.size();i++){
                                            VideoView videoView=viewList.get(i);
                                            if(videoView.getId()==userUid){
                                                if(!hasVideo){
                                                    videoView.setVisibility(View.GONE);
                                                }else{
                                                    videoView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                        isNeedHide();
                                    }
                                }
                            });
                        }
                    });
                }
            }.start();
        }

        @Override
        public void onUserJoined(final int uid, int elapsed) {
            Log.d("zh", "onUserJoined: "+uid);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The callback is already posted to the UI thread because setRemoteVedio
                    // creates a renderer view.
                    setRemoteVedio(uid);
                }
            });
        }

    };
    /**
     * Receives the result of onTakePhoto or onSelectPic; video is re-enabled on both success and
     * error because onTakePhoto turns it off before opening the camera.
     */
    OnPicturePickListener mPicturePickListener = new OnPicturePickListener() {

        @Override
        public void onSuccess(List<String> imgPathList) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mRtcEngine != null)
                        mRtcEngine.enableVideo();
                }
            });
            // Only one path is used, matching setMaxPictureCount(1); an empty file means nothing
            // was taken, so nothing is sent to the page.
            final String path = imgPathList.get(0);
            if(new File(path).length()==0)
                return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Compression and file reading run off the UI thread; only the
                        // evaluateJavascript call is posted back.
                        Bitmap thumb = new Compressor(upimeActivity.this)
                                .setQuality(80)
                                .setMaxWidth(1920)
                                .setMaxHeight(1080)
                                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                                .compressToBitmap(new File(path));
                            bitmap2String(thumb);
                       // The data URL carries the picked file's own bytes, encoded by file2Base64.
                       final  String strPath= file2Base64(path);
                        log("路径--"+strPath);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The MIME type in the data URL is chosen by extension: .gif or
                                // .GIF gives image/gif, anything else image/png.
                                if (path.endsWith(".gif")||path.endsWith(".GIF")) {
                                    webView.evaluateJavascript("javascript:player.prepareImage(\"data:image/gif;base64," + strPath + "\", {autoResize: true})",null);
                                } else {
                                    webView.evaluateJavascript("javascript:player.prepareImage(\"data:image/png;base64," + strPath + "\", {autoResize: true})",null);
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }).start();

        }
        // Encodes as JPEG at quality 80 and base64 with NO_WRAP, so the text has no line breaks.
        public  String bitmap2String(Bitmap bitmap) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG,80,baos);
            byte[] bytes = baos.toByteArray();
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }

        // Reads the file in 1024-byte chunks into memory and returns it base64 encoded with
        // NO_WRAP, so it can sit inside a one-line JavaScript string literal; the stream is closed
        // in finally.
        private String file2Base64(String filePath) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            try {
                while ((n = fis.read(b)) != -1) {
                    bos.write(b, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOStream.closeStream(fis);
            }
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        }


        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            logger.debug(e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mRtcEngine != null)
                        mRtcEngine.enableVideo();
                }
            });
            // Only a camera open failure shows a toast; any other error is logged and the engine's
            // video is re-enabled.
            if (e instanceof CameraOpenException) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToast.makeText(upimeActivity.this, R.string.err_open_camera, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };
    /**
     * Medal counts by uid from updateUserScore, which runs on the bridge thread; addSurfaceView
     * reads it so that tiles created after a score update still show their count.
     */
    private Map<Integer,Integer> scoreMap=new ConcurrentHashMap<>();
    /**
     * Static, so the theme survives into later instances of this activity and every new tile and
     * the full-screen view read it.
     */
    public static int color =1;//1:白色主题(#F5F8FA) 2:其他主题
    /**
     * True from fullSceenVideo until resetScreenVideo.
     */
    public boolean hasFullScreen=false;
    ImageView hideVideoImage,showVideoImage;
    /**
     * Sets the window flags, builds the WebView, asks for permissions and sizes, binds views and
     * registers the Home key receiver; the RTC engine is not created here but when the page calls
     * setupAgoreSDK.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must come before setContentView, otherwise the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_upime);


        mPictureProcess = new PictureProcess(this);
        final String liveclassUrl = getIntent().getStringExtra("liveclassUrl");
        webView = new WebViewWrapper();
        // The WebView is added to the layout, configured and loaded only once WebViewWrapper
        // reports init complete, so webView.getWebView() is not used before that.
        webView.setListener(new WebViewWrapper.Listener() {

            @Override
            public void onCompleted() {
                super.onCompleted();
                RelativeLayout rlView = findViewById(R.id.ll_upime);
                rlView.addView(webView.getWebView(), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                webView.setProperty();
                // Remote debugging follows the app's debuggable flag.
                webView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); // debug builds only
                webView.setJavaScriptEnabled(true);

                // The same activity is exposed under two names, so the page can call the
                // @JavascriptInterface methods through either one.
                webView.addJavascriptInterface(upimeActivity.this, "upimeBridge");
                webView.addJavascriptInterface(upimeActivity.this, "upimeNative_");

                // The page URL comes from the launching intent; the app version is appended as an
                // extra query parameter, which assumes the URL already has a query string.
                final String url = liveclassUrl + "&androidVersion=" + BriretixProp.getApp_ver();


                webView.loadUrl(url);
            }
        });
        webView.init(this);


        requestPermissions();

        initVideoSize();

        initView();
        initBroadcast();

        // On every layout pass the page gets the visible fraction of the content height, e.g. a
        // visible frame bottom of 600 over a 1080 px content view sends 0.5555…; nothing is sent
        // until the page has loaded.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                if (webView.isLoadFinish){
                    webView.evaluateJavascript("javascript:player.viewHeightScale(" + (1.0 * r.bottom / contentView.getHeight()) + ")", null);
                }
            }
        });

        // Transient audio focus is requested only when other music is playing, and is abandoned in
        // onDestroy with the same null listener.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(AUDIO_SERVICE);
        if (audioManager.isMusicActive()) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }


    }

    /**
     * A Home key press calls onClose, which leaves the channel and ends the activity; the receiver
     * is unregistered in onDestroy.
     */
    public void initBroadcast(){
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null) {
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                            onClose();
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(receiver, filter);
    }
    /**
     * Binds the views the tile code uses; contentView is the window's content root, measured by
     * the global layout listener in onCreate.
     */
    public void initView() {

        viewContainer = findViewById(R.id.view_container);
        scrollView = findViewById(R.id.scroll_view);

        contentView = findViewById(android.R.id.content);
        rlFullScreen = findViewById(R.id.rl_full_screen);
        rl_screen_share=findViewById(R.id.rl_screen_share);
        hideVideoImage=findViewById(R.id.hide_video_image);
        showVideoImage=findViewById(R.id.show_video_image);

        // Brings both toggle images above the tile column so they stay clickable over it.
        showVideoImage.bringToFront();
        hideVideoImage.bringToFront();
        hideVideoImage.setOnClickListener(this);
        showVideoImage.setOnClickListener(this);

    }
    /**
     * Sets default sizes before the page reports its left bar width; screenWH[0] is taken as the
     * width and [1] as the height.
     */
    public void initVideoSize(){
        marginVideo= Res.dp2px(this,2);
        surfaceViewHeight=Res.dp2px(this,45);
        int screenWH[] = Res.getScreenWH(this);
        screenWidth=screenWH[0];
        screenHeight=screenWH[1];
    }

    /**
     * Asks for camera and microphone together if either one is missing; request code 666 is
     * matched in onRequestPermissionsResult.
     */
    public void requestPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 666);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 666) {

            // grantResults[0] is the camera, the first permission requested; if it is refused, a
            // dialog is shown whose buttons both close the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {
                // Permission Denied
                showExitDialog();
            }
        }

    }

    /**
     * Both buttons and a tap outside end up closing the dialog; the confirm and cancel buttons
     * also finish the activity.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogNoBg);
        View inflate = View.inflate(this, R.layout.dialog_request_permission, null);
        Button button_confirm = inflate.findViewById(R.id.button_confirm_liveclass);
        Button button_cancle = inflate.findViewById(R.id.button_cancle_liveclass);
        builder.setView(inflate);
        builder.setCancelable(true);
        dialog = builder.create();
        button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        button_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Creates the engine, sets encoder and dual-stream options, binds the local renderer muted,
     * asks the page for the local user's details and then joins the channel; any exception is only
     * printed.
     */
    private void initVedioEngine(String appId, final int localViewUid, final String channelName, String key) {
        Log.d("zh", "initVedioEngine: "+localViewUid);
        try {
            // On repeated setup the old local tile is hidden and its video muted first; this runs
            // on the UI thread, so runOnUiThread in cameraStatusChanged runs at once, while
            // localViewUid still has the old uid.
            if(mRtcEngine!=null){
                cameraStatusChanged("[false]");
            }
            this.localViewUid=localViewUid;
            mRtcEngine = RtcEngine.create(this, appId, mRtcEventHandler);
            mRtcEngine.enableVideo();
            String liveStream="";
            VideoEncoderConfiguration.VideoDimensions dimensions;
            // Teachers send 640x480 with a 320x240 low stream; everyone else sends 480x360 with a
            // 240x180 low stream, both at 30 fps and 200 kbps for the low stream.
            if(appLike.isTeacher()){
                dimensions=VideoEncoderConfiguration.VD_640x480;
                liveStream="{\"che.video.lowBitRateStreamParameter\":{\"width\":320,\"height\":240,\"frameRate\":30,\"bitRate\":200}}";
            }else{
                dimensions=VideoEncoderConfiguration.VD_480x360;
                liveStream="{\"che.video.lowBitRateStreamParameter\":{\"width\":240,\"height\":180,\"frameRate\":30,\"bitRate\":200}}";
            }

            // Bitrate 0 in the encoder configuration is passed as is; frame rate is 30 fps and
            // orientation follows the capture.
            VideoEncoderConfiguration vc = new VideoEncoderConfiguration(
                    dimensions,VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30,
                            0,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
            mRtcEngine.setVideoEncoderConfiguration(vc);
           mRtcEngine.setParameters(liveStream);

            // Dual stream mode lets receivers choose between the full and the low-bitrate stream,
            // which setRemoteVedio and fullSceenVideo switch per uid.
            mRtcEngine.enableDualStreamMode(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The engine log goes into the app's external documents directory.
                mRtcEngine.setLogFile(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath() + "/ago.log");
            }

            SurfaceView surfaceView = RtcEngine.CreateRendererView(this);
            mRtcEngine.setupLocalVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, localViewUid));
            //本地视图默认静音、关闭视频
            mRtcEngine.muteLocalAudioStream(true);
            mRtcEngine.muteLocalVideoStream(true);
            // Starts the left bar width lookup, which later resizes the column and tile height;
            // the lookup runs asynchronously, so the local tile may be created before the new size
            // applies.
            getLeftBarWidth();
            // The local tile is added only after the page answers the user info lookup, with isMy
            // set to true so addSurfaceView applies the local mute state.
            getUserInfo(localViewUid, new UserInfoCallBack() {
                @Override
                public void callBack(int uid, String avator, String name, int type, String identity) {
                    getUserInfoByMediaId(uid, name, type, identity,true, surfaceView,avator);
                }
            });
            // Joins with the page-supplied key, channel and local uid, after the local canvas is
            // set up.
            mRtcEngine.joinChannel(key, channelName, null, localViewUid);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds one VideoView tile for a user and inserts it in the column; staff tiles are placed by
     * currentRole, student tiles by bit 2 (video) of type, and for the local user the engine's
     * local mute state is set from the type bits.
     */
    public void addSurfaceView(final SurfaceView surfaceView, final String name, final boolean isStaff, final int uid, final int type, boolean isSelf, final String avator){
        if(fun_index==1)//共享时不加载
            return;
        try {
            // Tile height is read now, so tiles keep the surfaceViewHeight that was current when
            // they were created.
            RelativeLayout.LayoutParams layoutParams = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,surfaceViewHeight);
            final VideoView videoView=new VideoView(upimeActivity.this);
            videoView.setSurfaceView(surfaceView,layoutParams);
            // Bit 0 of type marks audio on, e.g. type 4 is video without audio.
            final boolean  hasAudio = (type & (1 << 0)) > 0;

            // A tile whose name equals the logged-in student's name is labelled as "myself" and
            // gets its own background, whatever the uid.
            if(name.equals(appLike.getStuLoginInfo().getObj().getName())){
                videoView.setStuName(mContext.getString(R.string.myself));
                videoView.setMySelfBg();
            }else {
                videoView.setStuName(name);
            }
            videoView.setId(uid);
            videoView.setLoginName(avator);
            // Applies a score that arrived before the tile existed.
            if(scoreMap.containsKey(uid)){
                videoView.showMedalCount(scoreMap.get(uid));
            }
            if(isStaff){
                videoView.changeThemeColor(color);
                // The speaker always goes to index 0; with a staff identity and any other role, no
                // tile is added at all.
                if(currentRole.equals("speaker")){
                    videoView.setStuName(mContext.getString(R.string.teachers));
                    if(hasAudio){
                        videoView.setVoiceImage(true);
                    }
                    videoView.setTeacher(true);
                    videoView.setTeacherBg();
                    viewContainer.addView(videoView,0);
                    viewList.add(0,videoView);
                }else if(currentRole.equals("assistant")){
                    videoView.setStuName(mContext.getString(R.string.assistant));
                    if(hasAudio){
                        videoView.setVoiceImage(true);
                    }
                    videoView.setTeacher(true);
                    videoView.setAssistant(true);
                    videoView.setTeacherBg();
                    // The assistant goes right after the speaker if index 0 is a teacher tile,
                    // otherwise to the front, keeping speaker then assistant at the head.
                    if(viewList.size()==0) {
                        viewContainer.addView(videoView);
                        viewList.add(videoView);
                    }else if(viewList.get(0).isTeacher){
                        viewContainer.addView(videoView,1);
                        viewList.add(1,videoView);
                    }else{
                        viewContainer.addView(videoView,0);
                        viewList.add(0,videoView);
                    }

                }
            }else{
                // Student tiles always go to the end; with video on they are visible, and for the
                // local student the camera stream is unmuted.
                if(isStaff==false&&(type & (1 << 2)) > 0){
                    if(isSelf){
                        videoView.changeThemeColor(color);
                        videoView.setSelf(true);

                        if(hasAudio==false){
                            mRtcEngine.muteLocalAudioStream(true);
                        }else{
                            mRtcEngine.muteLocalAudioStream(false);
                        }
                        mRtcEngine.muteLocalVideoStream(false);
                    }
                    videoView.changeThemeColor(color);
                    viewContainer.addView(videoView);
                    videoView.setVisibility(View.VISIBLE);
                    viewList.add(videoView);
                }else if(isStaff==false&&(type & (1 << 2)) == 0){
                    if(isSelf){
                        videoView.changeThemeColor(color);
                        videoView.setSelf(true);

                        if(hasAudio==false){
                            mRtcEngine.muteLocalAudioStream(true);
                        }else{
                            mRtcEngine.muteLocalAudioStream(false);
                        }
                        mRtcEngine.muteLocalVideoStream(true);

                    }
                    videoView.changeThemeColor(color);
                    viewContainer.addView(videoView);
                    videoView.setVisibility(View.GONE);
                    viewList.add(videoView);
                }
            }
            // Shows the hide toggle once any tile exists.
            if(hideVideoImage.getVisibility()==View.GONE&&viewList.size()>0)
                hideVideoImage.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            logger.error("video tile of " + uid, e);
        }
    }
    /**
     * Binds a renderer for a remote uid: uids above 10 get the low-bitrate stream and a column
     * tile after a user info lookup, while uids of 10 or less fill the screen-share area straight
     * away.
     */
    public void setRemoteVedio(final int uid){
        final SurfaceView surfaceView= RtcEngine.CreateRendererView(this);
        if(mRtcEngine!=null){
            if(uid>10){
                // Stream type 1 is the low stream set up in initVedioEngine; fullSceenVideo
                // switches to 0 and resetScreenVideo back to 1.
                mRtcEngine.setRemoteVideoStreamType(uid, 1);
                mRtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            }else{
                mRtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, 3, uid));
            }

        }


        // The lookup runs on a new thread after a 1.5 second wait, and the tile is added only when
        // the page answers.
        if(uid>10){
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    getUserInfo(uid,new UserInfoCallBack() {
                        @Override
                        public void callBack(final int uid, String avator, String name, int type, String identity) {
                            getUserInfoByMediaId(uid, name, type, identity,false, surfaceView,avator);
                        }
                    });

                }
            }.start();

        }else{
            fullScreenShareVideo(surfaceView);
        }

    }
    /**
     * Reads the rec_left_bar element's width from the page, trying clientWidth, scrollWidth and
     * offsetWidth in that order, and passes the string result to getLeftBarWidthCb.
     */
    public void getLeftBarWidth(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The two branches differ only in the ValueCallback type, which depends on the web
                // core the wrapper uses.
                if(webView.isSystemCore){

                    webView.evaluateJavascript("document.getElementById('rec_left_bar').clientWidth || document.getElementById('rec_left_bar').scrollWidth || document.getElementById('rec_left_bar').offsetWidth", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            getLeftBarWidthCb(s);
                        }
                    });
                }else{
                    webView.evaluateJavascript("document.getElementById('rec_left_bar').clientWidth || document.getElementById('rec_left_bar').scrollWidth || document.getElementById('rec_left_bar').offsetWidth", new com.tencent.smtt.sdk.ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            getLeftBarWidthCb(s);
                        }
                    });
                }
            }
        });
    }

    /**
     * Turns the page's left bar width into the column's left margin and tile height, then moves
     * the hide toggle to the column's left edge.
     */
    private void getLeftBarWidthCb(String value){
        valueMargin=Integer.parseInt(value);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params =new  RelativeLayout.LayoutParams(scrollView.getLayoutParams());
                // The margin is the bar width plus a 4:3 area as tall as the screen: with
                // screenHeight 1080 and a bar that dp2px maps to 120 px, 120 + 1440 = 1560.
                scrollMarginLeft=(int) (Res.dp2px(mContext,valueMargin)+screenHeight*1.3333334f);
                // Tiles are 4:3 within the remaining width; with screenWidth 1920 and the margin
                // 1560, (1920 − 1560) / 4 × 3 = 90 × 3 = 270 px, integer division done before the
                // multiply.
                surfaceViewHeight=(screenWidth-scrollMarginLeft)/4*3;
                // The 40dp bottom margin keeps the column clear of the bottom of the screen.
                params.setMargins(scrollMarginLeft,0,0,Res.dp2px(mContext,40));
                scrollView.setLayoutParams(params);
                RelativeLayout.LayoutParams hideImageParams =new  RelativeLayout.LayoutParams(hideVideoImage.getLayoutParams());
                // Places the toggle at the column's left edge, 20dp above the vertical middle.
                hideImageParams.setMargins(scrollMarginLeft,(int)(screenHeight/2-Res.dp2px(mContext,20)),0,0);
                hideVideoImage.setVisibility(View.VISIBLE);
                hideVideoImage.setLayoutParams(hideImageParams);
            }
        });
    }


    /**
     * Called by the page to start video; options is a JSON array whose first element is itself a
     * JSON array string (the engine settings) and whose optional third element sets fun_index.
     */
    @JavascriptInterface
    public void setupAgoreSDK(String options) {
        Log.d("zh", "setupAgoreSDK: "+mRtcEngine);
        try {
            JSONArray array = new JSONArray(options);
            vedioInfo = new JSONArray(array.opt(0).toString());
            // Without a third element fun_index keeps its last value, 2 by default.
            if(array.length()>=3)
                fun_index=Integer.parseInt(array.opt(2).toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only mode 2 makes the tile column visible; other modes leave its
                        // visibility as it was.
                        if(2==fun_index){
                            scrollView.setVisibility(View.VISIBLE);
                        }
                        // The uid at index 2 is cast to Integer, so the page must send it as a
                        // JSON number.
                        initVedioEngine(vedioInfo.get(5).toString(), (Integer)vedioInfo.get(2),vedioInfo.get(4).toString(),vedioInfo.get(3).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Called by the page when the local microphone is switched; the argument is a one-element
     * array text such as "[true]".
     */
    @JavascriptInterface
    public void voiceStatusChanged(String opt){

        // substring(1) drops the '[' and split keeps what precedes ']', so "[true]" gives "true"
        // and "[false]" gives "false".
        final String isOpenVoice=opt.substring(1).split("]")[0];
        Log.d("zh", "voiceStatusChanged: "+isOpenVoice);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // parseBoolean returns false for any text other than "true" in any letter case.
                boolean isOpen= Boolean.parseBoolean(isOpenVoice);
                // For the enlarged local tile, only the full-screen view's audio control changes;
                // the engine's local audio mute is changed only for a tile in the column.
                if(fullScreenVideo!=null&&fullScreenVideo.videoView.getId()==localViewUid){
                    if(isOpen){
                        fullScreenVideo.openAudio();
                    }else{
                        fullScreenVideo.muteAudio();
                    }
                }else{
                    // Scans the whole list, so a duplicate local uid would have each copy updated.
                    for(int i=0;i<viewList.size();i++){
                        if(viewList.get(i).getId()==localViewUid){
                            VideoView videoView = viewList.get(i);
                            if(isOpen){
                                videoView.setVoiceImage(true);
                                mRtcEngine.muteLocalAudioStream(false);
                            }else{
                                videoView.setVoiceImage(false);
                                mRtcEngine.muteLocalAudioStream(true);
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Called by the page, and by initVedioEngine with "[false]", to switch the local camera; the
     * text is parsed on the UI thread the same way as in voiceStatusChanged.
     */
    @JavascriptInterface
    public void cameraStatusChanged(final String  opt){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isOpen= Boolean.parseBoolean(opt.substring(1).split("]")[0]);
                Log.d("zh", "cameraStatusChanged: "+isOpen);
                // Turning the camera off while the local tile is enlarged sends it back to the
                // column with resetVideo(true); turning it on while enlarged, or any change in the
                // column, goes through the list below.
                if(fullScreenVideo!=null&&fullScreenVideo.videoView.getId()==localViewUid&&isOpen==false){

                      fullScreenVideo.resetVideo(true);
                }else{
                    // The engine's local video mute and the tile's visibility change together, so
                    // a hidden local tile never sends video.
                    for(int i=0;i<viewList.size();i++){
                        if(viewList.get(i).getId()==localViewUid){
                            if(isOpen){
                                mRtcEngine.muteLocalVideoStream(false);
                                viewList.get(i).setVisibility(View.VISIBLE);
                            }else{
                                mRtcEngine.muteLocalVideoStream(true);
                                viewList.get(i).setVisibility(View.GONE);
                            }
                        }
                    }
                }
                // Updates the hide toggle after the visibility change.
                isNeedHide();
            }
        });


    }
    /**
     * Asks the page for details of one media uid; the script runs on the UI thread and the answer
     * reaches cb through handleUserInfoString on the web core's callback.
     */
    public void getUserInfo(final int uid,final UserInfoCallBack cb){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(webView.isSystemCore){
                    webView.evaluateJavascript("window.getUserInfoByMediaId("+uid+")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            handleUserInfoString(s,uid,cb);
                        }
                    });
                }else{
                    webView.evaluateJavascript("window.getUserInfoByMediaId("+uid+")", new com.tencent.smtt.sdk.ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            handleUserInfoString(s,uid,cb);
                        }
                    });
                }
            }
        });

    }
    /**
     * Expects a JSON object with a "__status" array and passes its elements 0, 1, 5 and 7 to cb;
     * as a side effect element 7 becomes currentRole, and a parse error means cb is never called.
     */
    void handleUserInfoString(String result,int uid,UserInfoCallBack cb){
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray statusArray= jsonObject.getJSONArray("__status");
            // optInt(5) gives 0 when the type is missing or not a number, which addSurfaceView
            // reads as no audio and no video.
            cb.callBack(uid,statusArray.opt(0).toString(),statusArray.opt(1).toString(),statusArray.optInt(5),currentRole=statusArray.get(7).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Posts tile creation to the UI thread; a "listener" identity makes a student tile, any other
     * identity makes a staff tile only when currentRole is "assistant" or "speaker".
     */
    private void getUserInfoByMediaId(final int uid, final String name, final int type, final String identity, final boolean isMy, final SurfaceView surfaceView, final String avator){


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(identity.equals("listener")){
                    addSurfaceView(surfaceView,name,false,uid,type,isMy,avator);
                }else if(currentRole.equals("assistant")){
                    addSurfaceView(surfaceView,name,true,uid,type,isMy,avator);
                }else if(currentRole.equals("speaker")){
                    addSurfaceView(surfaceView,name,true,uid,type,isMy,avator);
                }

            }
        });
    }

    /**
     * Turns the engine's video off before opening the camera; the pick listener turns it back on
     * after success or error.
     */
    @JavascriptInterface
    public void onTakePhoto() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRtcEngine != null)
                    mRtcEngine.disableVideo();
            }
        });
        // Asks for one clipped picture; the result comes back through onActivityResult to
        // mPicturePickListener.
        mPictureProcess.setPictureFrom(PictureFrom.CAMERA);
        mPictureProcess.setClip(true);
        mPictureProcess.setMaxPictureCount(1);
        mPictureProcess.execute(mPicturePickListener);
    }

    /**
     * Opens the gallery for one clipped picture; the engine's video is not turned off here.
     */
    @JavascriptInterface
    public void onSelectPic() {
        mPictureProcess.setPictureFrom(PictureFrom.GALLERY);
        mPictureProcess.setClip(true);
        mPictureProcess.setMaxPictureCount(1);


        // One manufacturer on API 27 (O_MR1) gets orientation 1, every other device 0.
        if(android.os.Build.MANUFACTURER.equals("HUAWEI")&&android.os.Build.VERSION.SDK_INT==Build.VERSION_CODES.O_MR1){
            mPictureProcess.setOrientation(1);
        }else {
            mPictureProcess.setOrientation(0);
        }
        mPictureProcess.execute(mPicturePickListener);
    }

    /**
     * Leaves the channel if an engine exists and finishes; onLeaveChannel may call finish again.
     */
    @JavascriptInterface
    public void onClose() {

        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
        finish();
    }

    /**
     * JSONObject.quote turns the message into a double-quoted JavaScript string literal with
     * quotes and control characters escaped before it is passed to the page.
     */
    @JavascriptInterface
    public void sendLiveClassMessage(String msg) {
        webView.evaluateJavascript("javascript:window.sendLiveClassMessage(" + JSONObject.quote(msg) + ")",null);
    }

    /**
     * Takes scores in the form [[[uid, score], …]], e.g. "[[[12,3],[15,1]]]" stores 12→3 and 15→1
     * and updates any tiles already showing those uids.
     */
    @JavascriptInterface
    public void updateUserScore(String userScore){
        try {
            JSONArray arr= new JSONArray(userScore);//课堂人员奖励
            // The cast needs the first element to be an array; any error, including a non-integer
            // uid or score, stops the loop and is only logged.
            JSONArray result = (JSONArray)arr.get(0);
            int len= result.length();
            if(len!=0){
                for(int i=0;i<len;i++){
                    JSONArray item = (JSONArray)result.get(i);
                    final int uid= (int)item.get(0);
                    final int score=(int)item.get(1);
                    scoreMap.put(uid,score);
                    // Iterating the copy-on-write list is safe against tiles being added on the UI
                    // thread, and each medal update is posted there.
                    for(final VideoView videoView:viewList){
                        if(videoView.getId()==uid){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    videoView.showMedalCount(score);
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            log("出错"+e.toString());
        }
    }

    /**
     * Takes a one-element array with a colour string: exactly "#F5F8FA" selects theme 1, anything
     * else theme 2, and the theme is applied to all tiles and the enlarged view.
     */
    @JavascriptInterface
    public void updateThemeMode(String theme){
        try {
            JSONArray array = new JSONArray(theme);
            String colorStr=array.get(0).toString();
            if(colorStr.equals("#F5F8FA")){
                color=1;
            }else{
                color=2;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(viewList.size()!=0){
                        for(VideoView videoView:viewList){
                            videoView.changeThemeColor(color);
                        }
                    }
                    if(fullScreenVideo!=null)
                        fullScreenVideo.setBg(color);

                }
            });
        } catch (Exception e) {
            log(e.toString());
        }
    }

    /**
     * Forwards results so PictureProcess can finish a camera or gallery pick and call
     * mPicturePickListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        mPictureProcess.onProcessResult(requestCode, resultCode, data);
    }

    /**
     * Back asks for confirmation instead of closing; the dialog's buttons are handled in onClick.
     */
    @Override
    public void onBackPressed() {
        showOutDialog();
    }

    /**
     * Confirm calls onClose and cancel dismisses, both through onClick, since this activity is the
     * buttons' listener.
     */
    private void showOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogNoBg);
        View inflate = View.inflate(this, R.layout.dialog_liveclass_out_layout, null);
        Button button_confirm = inflate.findViewById(R.id.button_confirm_liveclass);
        Button button_cancle = inflate.findViewById(R.id.button_cancle_liveclass);
        builder.setView(inflate);
        builder.setCancelable(true);
        dialog = builder.create();
        button_confirm.setOnClickListener(this);
        button_cancle.setOnClickListener(this);
        dialog.show();
    }

    /**
     * Releases in order: Home key receiver, channel, the engine singleton, the WebView and the
     * audio focus requested in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }

        // Called even when no engine was created in this activity.
        RtcEngine.destroy();


        if (webView != null) {
            webView.destroy();
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
    }

    /**
     * Handles the exit dialog buttons and the column toggle; hiding the column swaps the two
     * toggle images so only one of them is visible.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancle_liveclass:
                dialog.dismiss();
                break;
            case R.id.button_confirm_liveclass:
                onClose();
                break;
            case R.id.hide_video_image:
                viewContainer.setVisibility(View.GONE);
                showVideoImage.setVisibility(View.VISIBLE);
                hideVideoImage.setVisibility(View.GONE);
                break;
            case R.id.show_video_image:
                viewContainer.setVisibility(View.VISIBLE);
                hideVideoImage.setVisibility(View.VISIBLE);
                showVideoImage.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Adds the share renderer to its own area, 10dp narrower than the column's left margin.
     */
    public  void  fullScreenShareVideo(SurfaceView surfaceView){
        RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams(scrollMarginLeft-Res.dp2px(this,10),RelativeLayout.LayoutParams.MATCH_PARENT);
        rl_screen_share.setVisibility(View.VISIBLE);
        rl_screen_share.addView(surfaceView,params);
    }
    /**
     * Enlarges a tile: remote users switch to the full stream (type 0), the tile leaves the column
     * and its surface moves into a new FullScreenVideoView as wide as the column margin.
     */
    public void fullSceenVideo(VideoView videoView){
        if(videoView.getId()!=localViewUid)
            mRtcEngine.setRemoteVideoStreamType(videoView.getId(), 0);
        hasFullScreen=true;
        // The tile is removed from the container here but not from viewList; resetScreenVideo
        // inserts it into viewList again.
        viewContainer.removeView(videoView);
        rlFullScreen.setVisibility(View.VISIBLE);
        fullScreenVideo = new FullScreenVideoView(this);
        fullScreenVideo.setTeacher(videoView.isTeacher);
        fullScreenVideo.setSelf(videoView.isSelf);
        fullScreenVideo.addSurfaceView(videoView.mSurfaceView);
        fullScreenVideo.setVideoView(videoView);
        fullScreenVideo.setBg(color);
        RelativeLayout.LayoutParams params =new  RelativeLayout.LayoutParams(scrollMarginLeft,RelativeLayout.LayoutParams.MATCH_PARENT);

        rlFullScreen.addView(fullScreenVideo,params);
    }
    /**
     * Returns an enlarged tile to the column: remote users go back to the low stream, the
     * full-screen area is cleared and fullScreenVideo is reset to null before the tile is put
     * back.
     */
    public void resetScreenVideo(VideoView videoView,boolean isSelf){
        if(videoView.getId()!=localViewUid)
            mRtcEngine.setRemoteVideoStreamType(videoView.getId(), 1);
        hasFullScreen=false;
        rlFullScreen.removeAllViews();
        fullScreenVideo=null;
        rlFullScreen.setVisibility(View.GONE);
        // isSelf makes the returned tile hidden, as used when the camera is off.
        videoView.setVisibility(isSelf?View.GONE:View.VISIBLE);
        // Teacher tiles go back to the front; others to their stored position, which must not
        // exceed the current child count or addView throws.
        if(videoView.isTeacher ){
            viewContainer.addView(videoView,0);
        }else{
            viewContainer.addView(videoView,videoView.position);
        }
        videoView.changeThemeColor(color);
        // The list index is always position, even for teacher tiles that went to container index
        // 0.
        viewList.add(videoView.position,videoView);
    }

    /**
     * Hides the hide toggle when no tile is visible, including an empty list, and shows it again
     * once any tile is visible; nothing changes while the column is collapsed, so the show toggle
     * stays in place.
     */
    private void isNeedHide(){
        boolean flag=true;
        for(int i=0;i<viewList.size();i++){
            if(viewList.get(i).getVisibility()==View.VISIBLE){
                flag=false;
                break;
            }
        }

       if(flag&&viewContainer.getVisibility()==View.VISIBLE){
           hideVideoImage.setVisibility(View.GONE);
       }
       if(!flag&&viewContainer.getVisibility()==View.VISIBLE&&hideVideoImage.getVisibility()==View.GONE){
           hideVideoImage.setVisibility(View.VISIBLE);
       }
    }


    /**
     * Gets the fields of the page's "__status" array: uid, element 0, element 1, element 5 as type
     * bits and element 7 as identity.
     */
    interface UserInfoCallBack{
        void callBack(int uid,String avator,String name,int type,String identity);
    }
    /**
     * Logs at error level so these messages show under the default log filter.
     */
    private void log(String value)
    {
        Log.e("内容",value);
    }

}
