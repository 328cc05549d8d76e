/*
 * Runs a shop page, loaded from a bundled HTML asset in a wrapped WebView, and exposes this
 * fragment to the page's JavaScript so the page can share to WeChat or QQ, go full screen, switch
 * views, pick images, record audio, save or delete files and submit an editor result. Results go
 * back by evaluating JavaScript, often through window.__record_callback with a callback id the
 * page passed in earlier and that is held in a field until the answer is ready. The editor calls
 * depend on order: startEditor sets rootFolderName, and insertImages, startRecord, finishRecord
 * and writeCmds all build paths from it. Broadcast results and background work are posted as
 * Messages to WeakHandler, which turns each message code into a page callback. The lifecycle
 * methods keep Main.myListener set only while this fragment is shown, so back presses reach
 * onBackPressed.
 */
package com.briretix.student.lib.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.czt.mp3recorder.MP3Recorder;
import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.activity.Main;
import com.briretix.student.lib.activity.WebWrapper;
import com.briretix.student.lib.activity.upimeActivity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.CmdsUtils;
import com.briretix.student.lib.util.CompressImageUtil;
import com.briretix.student.lib.util.SoftKeyBoardListener;
import com.briretix.student.lib.util.ToastUtil;
import com.briretix.student.lib.view.LoadingDialog;
import com.briretix.student.lib.view.MyToast;
import com.briretix.student.lib.view.WebViewWrapper;
import com.briretix.student.lib.view.progressDialog;
import com.briretix.util.IOStream;
import com.briretix.util.Image;
import com.briretix.util.Permission;
import com.briretix.util.BriretixProp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.soulwolf.image.picturelib.PictureFrom;
import net.soulwolf.image.picturelib.PictureProcess;
import net.soulwolf.image.picturelib.exception.CameraOpenException;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopFragmentNew extends BaseFragment implements Main.MyListener {
    RelativeLayout view;
    /**
     * Broadcast action sent by jumpTo; whoever receives it performs the switch to the user view.
     */
    public static final String NAVIGATE_USER = "navigate_to_user_fragment";
    Tencent mTencent;

    /**
     * Message codes for WeakHandler; each value selects one case in handleMessage, so the values
     * must stay distinct.
     */
    public static final int START_RECORD_SUCC = 0;
    public static final int START_RECORD_FAIL = 1;

    public static final int STOP_RECORD = 2;
    public static final int TAKE_PHOTO_SUCCESS = 3;
    public static final int FINISH_EDITOR = 4;
    public static final int PUNCH_CLOCK = 5;
    /**
     * insertImages compares the page's first argument with this value; any other value opens the
     * gallery instead of the camera.
     */
    public static final String CAMERA = "cam";  //从相机插入图片
    /**
     * Created in onCreateView; onActivityResult has to forward results to it or picks never reach
     * mPicturePickListener.
     */
    PictureProcess mPictureProcess;
    Context mContext;

    WebViewWrapper webView = null;
    /**
     * Created in onCreateView on the main thread, so its messages are handled on the main looper,
     * where touching the WebView is allowed.
     */
    WeakHandler handler;
    BroadcastReceiver recv;

    String imagePath; //图片文件夹目录
    /**
     * Stays null until startEditor sets it, so every editor path built from it depends on
     * startEditor having run first.
     */
    String rootFolderName; //编辑器目录

    /**
     * Arguments of the most recent insertImages call; handleMessage reads the photo callback id
     * from its index 2 when the picked images are ready.
     */
    JSONArray insertImageJson;
    /**
     * Replaced on each startRecord; the STOP_RECORD case stops whichever recorder was started
     * last.
     */
    MP3Recorder mp3Recorder;

    /**
     * Callback ids from the page, each stored when a request starts and read when its result is
     * reported. startRecordCb is stored already wrapped in quotes; the others get quotes where
     * they are used.
     */
    String startRecordCb,  //开始录音cb
            stopRecordCb,
            finishEditorCb,
            mp3Name,
            cb = "",
            recordUpimeCb;

    IWXAPI wxApi; // 微信

    /**
     * Rebuilt for every GIF pick as comma-separated quoted paths, which become a JSON array once
     * wrapped in brackets.
     */
    StringBuilder gifPath;

    private LoadingDialog loadingDialog;

    /**
     * False while the page is full screen; onBackPressed returns its negation to report whether it
     * handled the press.
     */
    boolean inmain = true;
    /**
     * Set to "t" or "s" in initWebView and reused by loadProductDetail, so the two URLs agree on
     * the user type.
     */
    String userType = "";
    boolean needPause = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shop_fragment_new_layout, container, false);
        // mContext has to be set first because initReceiver, requestPermissions and the WebView
        // setup all use it.
        mContext = getActivity();
        mPictureProcess = new PictureProcess(this);
        mPictureProcess.setOrientation(Configuration.ORIENTATION_PORTRAIT);  //竖屏

        // The handler must exist before any receiver, bridge call or listener posts to it.
        handler = new WeakHandler(this);

        // The keyboard listener calls webView, which initWebView assigns synchronously below,
        // before any keyboard event can arrive.
        getKeyBoardHeight();

        initReceiver(); //注册广播

        requestPermissions();

        initWebView(view);

        return view;
    }

    /**
     * 初始化 自定义webView
     */
    public void initWebView(final View view) {

        // The page receives this one-letter user type as a query parameter.
        if (appLike.isTeacher()) {
            userType = "t";
        } else {
            userType = "s";
        }

        // Token, user id, user type, app version and two hosts go to the asset page as query
        // parameters. Both hosts come from the same server value and rhost gets "static/yxt/"
        // appended, so a server "X/" gives dhost "X/" and rhost "X/static/yxt/".
        final String url = "file:///android_asset/new_zy.html?appType=market&token=" + appLike.getEncodeToken() + "&userid=" +
                appLike.getBriretixUserId() + "&userType=" + userType +
                "&dhost=" + BriretixProp.getThrift_server() +
                "&rhost=" + BriretixProp.getThrift_server() +
                "static/yxt/&androidVersion=" + BriretixProp.getApp_ver();

        Log.d("zh", "商城: " + url);

        // webView is assigned at once, but its view is attached to the layout only when
        // onCompleted fires after init finishes.
        webView = new WebViewWrapper();
        webView.setListener(new WebViewWrapper.Listener() {
            @Override
            public void onCompleted() {
                super.onCompleted();
                ((RelativeLayout) view.findViewById(R.id.shop_layout))
                        .addView(webView.getWebView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The flag check gives true only when the app was built debuggable.
                webView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); // debug builds only
                webView.setJavaScriptEnabled(true);
                webView.setProperty();
                webView.loadUrl(url);
                // The same fragment is exported under two names, so the page reaches every
                // @JavascriptInterface method here under either name.
                webView.addJavascriptInterface(ShopFragmentNew.this, "upimeNative_");   //导出js API
                webView.addJavascriptInterface(ShopFragmentNew.this, "p403");        //导出p403 API,

            }
            @Override
            public void onPageFinished() {
                super.onPageFinished();

            }
        });
        // Starts the wrapper; the listener's onCompleted runs after this to attach the view and
        // load the page.
        webView.init(getActivity());


    }


    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and BitmapFactory returns
     * null when the bytes are not a decodable image.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }


    @Override
    public void onResume() {

        // webView is assigned in onCreateView, which runs before onResume, so the page is told
        // each time the app comes to the foreground.
        webView.evaluateJavascript("window.applicationEnterForeground();", null);

        // A fragment resumed while hidden does not take back presses; onHiddenChanged updates the
        // listener when visibility changes later.
        if (isVisible())
            Main.myListener = this;    //注册返回重写的回调
        super.onResume();
    }

    @Override
    public void onPause() {

        // Cleared first so Main stops sending back presses here while paused.
        Main.myListener = null;  //剔除返回重写的回调
        super.onPause();

        webView.evaluateJavascript("window.applicationEnterBackground();", null);

    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Keeps Main.myListener in step with visibility so only the shown fragment gets back
        // presses.
        if (hidden){
            Main.myListener = null;
        }else {
            Main.myListener = this;
        }

    }

    //商城详情
    public void loadProductDetail(String id) {
        String serverUrl = BriretixProp.getOem_server() + "static/yxt/?appType=market&token=" + appLike.getEncodeToken()
                + "&userType=" + userType + "&userId=" + appLike.getBriretixUserId()
                + "&androidVersion=" + BriretixProp.getApp_ver() + "&productId=" + id;

        // Same asset page and parameters as initWebView with productId appended, so loading it
        // reloads the whole page at that product.
        String assetUrl = "file:///android_asset/new_zy.html?appType=market&token=" + appLike.getEncodeToken() + "&userid=" +
                appLike.getBriretixUserId() + "&userType=" + userType +
                "&dhost=" + BriretixProp.getThrift_server() +
                "&rhost=" + BriretixProp.getThrift_server() +
                "static/yxt/&androidVersion=" + BriretixProp.getApp_ver()+"&productId=" + id;

        webView.loadUrl(assetUrl);    //新包预埋包

    }

    /**
     * The id is inserted without quotes, so it is read as a JavaScript literal: "42" gives
     * window.goToMarketProducts(42); a null or empty id calls it with no argument.
     */
    public void goToMarketProducts(String id) {
        if (id != null && id.length() > 0) {
            webView.evaluateJavascript(String.format("window.goToMarketProducts(%s);", id), null);
        } else {
            webView.evaluateJavascript("window.goToMarketProducts();", null);
        }
    }

    /**
     * p403定制接口
     */
    @JavascriptInterface
    public void upimeBridge_player(int type, String fileId) {

        // Only type 5 opens the player. The id is URL-encoded as UTF-8 before being passed; the
        // one-argument overload below takes a JSON array and passes the raw id under a different
        // extra key.
        if (type == 5) {

            Intent intent = new Intent();
            String encodedFileId = "";
            try {
                encodedFileId = URLEncoder.encode(fileId, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            intent.putExtra("P403_list", encodedFileId);
            WebWrapper.startP403Player(mContext, intent);

        }

    }




    //调用直播课堂   参数 resultValue
    @JavascriptInterface
    public void upimeBridge_launch(String resultValue) {

        try {
            // Expects a JSON array whose first element holds myid, groupIds, teacherObj
            // (loginName, name, avatarUrl), mediaType and endTime; a missing key throws and the
            // catch below leaves nothing started.
            JSONArray jsonArray = new JSONArray(resultValue);
            JSONObject object = (JSONObject) jsonArray.get(0);
            int myid = object.getInt("myid");
            JSONArray groupIds = object.getJSONArray("groupIds");
            JSONObject teacherObj = object.getJSONObject("teacherObj");
            String loginName = teacherObj.getString("loginName");
            String name = teacherObj.getString("name");
            String avatarUrl = teacherObj.getString("avatarUrl");
            int mediaType = object.getInt("mediaType");
            long endTime = object.getLong("endTime");

            JSONObject resultJson = new JSONObject();
            resultJson.put("myid", myid);
            resultJson.put("groupIds", groupIds);
            resultJson.put("mediaType", mediaType);
            // endTime travels under the key "ret" in the object passed on.
            resultJson.put("ret", endTime);
            JSONObject teacherObjJson = new JSONObject();
            teacherObjJson.put("loginName", loginName);
            teacherObjJson.put("name", name);
            teacherObjJson.put("avatarUrl", avatarUrl);
            resultJson.put("teacherObj", teacherObjJson);

            // URL-encoding keeps the JSON's braces, quotes and commas inside the single clsinfo
            // parameter.
            String data = URLEncoder.encode(resultJson.toString(), "utf-8");
            //拼 直播课堂 所要加载的 url
            String liveclassroom = BriretixProp.getThrift_server() + "static/yxt/?appType=liveclassroom&token="
                    + appLike.getEncodeToken()
                    + "&clsinfo=" + data
                    + "&userid=" + appLike.getBriretixUserId();

            Intent i = new Intent();
            i.putExtra("liveclassUrl", liveclassroom);
            // upimeActivity loads the built live-class URL from the liveclassUrl extra.
            i.setClass(getActivity(), upimeActivity.class);
            startActivity(i);



        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @JavascriptInterface
    public void tokenError(String error) {
        // The error text is not read; only the broadcast action tells the app to log in again.
        mContext.sendBroadcast(new Intent("token error no tip")); //token异常,重新登录
    }

    @JavascriptInterface
    public void requireFullscreen(String require) {
        JSONArray jsonArray;
        try {
            // Expects a one-element array holding a JSON boolean, e.g. [true] hides the main
            // navigation and sets inmain to false.
            jsonArray = new JSONArray(require);
            boolean fullscreen = (boolean) jsonArray.get(0);
            if (fullscreen) {  //全屏
                inmain = false;
                getActivity().sendBroadcast(new Intent("main na hide"));
            } else {  //显示na
                inmain = true;
                getActivity().sendBroadcast(new Intent("main na show"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从商城跳转到另外一个视图
     */
    @JavascriptInterface
    public void jumpTo(final String target) {
        // Sends NAVIGATE_USER from the UI thread whatever the page passes.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContext.sendBroadcast(new Intent(NAVIGATE_USER));
            }
        });
    }

    /**
     * 分享   content   分享内容
     */
    @JavascriptInterface
    public void share(String content) {

        // The WeChat API is created and registered once and reused; the QQ instance below is
        // created on every call.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(getActivity(), getString(R.string.wx_app_id), true);
            wxApi.registerApp(getString(R.string.wx_app_id));

        }

        mTencent = Tencent.createInstance(getString(R.string.qq_app_id), getActivity().getApplicationContext());


        final JSONArray jsonArray;
        final JSONObject jsonObject;
        try {
            // content is a JSON array whose first element is the share object; a missing type
            // defaults to 0, a WeChat chat share.
            jsonArray = new JSONArray(content);
            jsonObject = new JSONObject(jsonArray.get(0).toString());
            final int type = jsonObject.optInt("type", 0);
            //微信分享 朋友圈， 或者聊天工具   type 0 1
            if (type == 0 || type == 1) {

                String imgUrl = jsonObject.optString("imgUrl");

                // With no image URL, types 0 and 1 send nothing at all, since the whole WeChat
                // share happens inside the download callback.
                if (!TextUtils.isEmpty(imgUrl)) { // optString gives "" when there is none
                    // The callback runs on the download thread, which is why every toast inside it
                    // goes through runOnUiThread.
                    returnBitMap(imgUrl, new BitmapURLInterface() {
                        @Override
                        public void completeImage(Bitmap bitmap) {

                            WXWebpageObject webPage = new WXWebpageObject();
                            //判断 分享  好朋友  还是   朋友圈
                            if (type == 0) {

                                // The channel marker is appended with "&", so "x?a=1" becomes
                                // "x?a=1&td_channelid=wechat_session".
                                webPage.webpageUrl = jsonObject.optString("url") + "&td_channelid=wechat_session";
                            } else {
                                webPage.webpageUrl = jsonObject.optString("url") + "&td_channelid=wechat_moments";
                            }

                            WXMediaMessage msg = new WXMediaMessage(webPage);
                            //获取标题
                            try {
                                String msgTitle = jsonObject.optString("title");
                                // The limit is on UTF-8 bytes, not characters: a 200-character
                                // Chinese title takes 600 bytes and is rejected. The return ends
                                // the callback, so nothing is sent.
                                if (msgTitle.getBytes("UTF-8").length > 512) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showShort(mContext, R.string.share_title_too_long);
                                        }
                                    });
                                    return;
                                } else {
                                    msg.title = msgTitle; //标题:不能超过512字节
                                }
                                String msgDescribe = jsonObject.optString("desc");
                                // Same byte rule for the description, with a 1024-byte limit; over
                                // it, the share is dropped after the toast.
                                if (msgDescribe.getBytes("UTF-8").length > 1024) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showShort(mContext, R.string.share_descrioption_too_long);
                                        }
                                    });
                                    return;
                                } else {
                                    msg.description = msgDescribe; //描述:不能超过1Kb
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            if (bitmap != null) { // null when the image can't be decoded: shared without one
                                // The thumbnail is always 150 by 150, stretched if the source
                                // aspect ratio differs.
                                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                                bitmap.recycle();
                                msg.setThumbImage(thumb);
                            }

                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            // Fixed transaction label attached to every WeChat request from here.
                            req.transaction = "briretix share";
                            req.message = msg;
                            //判断 分享  好朋友  还是   朋友圈      WXSceneSession  = 0;  好友    WXSceneTimeline  = 1;   朋友圈
                            req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

                            // sendReq returns false when the request could not be handed to
                            // WeChat, shown as a prompt to install it.
                            if (!wxApi.sendReq(req)) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.showShort(mContext, R.string.install_wechat_share);
                                    }
                                });

                            }

                        }

                    });
                }

            } else if (type == 2) {  // QQ 分享
                try {

                    // QQ counts as available only when its package appears in the
                    // installed-package list.
                    if (isQQClientAvailable(mContext)) {

                        final Bundle params = new Bundle();
                        params.putInt("req_type", 1);
                        params.putString("title", jsonObject.optString("title")); // 标题
                        params.putString("summary", jsonObject.optString("desc")); // 描述
                        // Same channel-marker rule as the WeChat shares, with the value qq.
                        params.putString("targetUrl", jsonObject.optString("url") + "&td_channelid=qq");// 这条分享消息跳转的链接
                        params.putString("imageUrl", jsonObject.optString("imgUrl")); // 图片


                        // With a null listener no share result comes back here.
                        mTencent.shareToQQ(getActivity(), params, null);
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShort(mContext, R.string.install_qq_share);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure in the QQ path shows the same install prompt as a missing
                    // client.
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShort(mContext, R.string.install_qq_share);
                            }
                        });
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }


            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void returnBitMap(final String url, final BitmapURLInterface bitmapURLInterface) {
        // Each call starts its own thread. A malformed URL or an IOException ends it without
        // calling the callback; an undecodable response calls it with null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL myFileUrl = null;
                Bitmap bitmap = null;
                try {
                    myFileUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    bitmapURLInterface.completeImage(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 接收js传递来的  图片  base64    保存到图库
     */
    @JavascriptInterface
    public void savePhotoToAlbum(final String userInfo) {

        // Runs on the UI thread because it calls into the WebView.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(userInfo);
                    // Expects [base64 image, file name, callback id]; with fewer than three
                    // elements nothing is saved and no callback is made.
                    if (jsonArray.length() > 2) {
                        String base64Data = jsonArray.getString(0);
                        String filename = jsonArray.getString(1);
                        String callback = jsonArray.getString(2);

                        // When storage permission is missing it is requested and this call saves
                        // nothing and answers nothing.
                        if (Permission.checkAndRequestExternalStorage(getActivity())) {
                            Bitmap bitmap = base64ToBitmap(base64Data);
                            if (Image.saveToGallery(mContext, bitmap, filename)) {

                                // The page's callback receives true or false as the result of
                                // saving to the gallery.
                                webView.evaluateJavascript(String.format("window.__record_callback('%s',true);", callback), null);

                            } else {
                                webView.evaluateJavascript(String.format("window.__record_callback('%s',false);", callback), null);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    @Override
    public boolean onBackPressed() {
        if (webView != null) {

            // The page decides first; when window.nativeBack() yields no value the callback gets
            // the text "null" and the WebView's own history goes back instead.
            webView.evaluateJavascript("window.nativeBack();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                    if (s.equals("null")) {
                        webView.goBack();
                    }
                }
            });
        }
        // Returned before the page answers: true only while full screen, telling Main the press
        // was handled here.
        return !inmain;
    }

    /**
     * 判断qq是否可用
     *
     * @param context
     * @return
     */
    public static boolean isQQClientAvailable(Context context) {
        // Scans every installed package and stops at the first one whose name matches.
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String packageName = pinfo.get(i).packageName;
                if (packageName.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called by returnBitMap on its worker thread; the bitmap may be null when the response is not
     * an image.
     */
    interface BitmapURLInterface {
        void completeImage(Bitmap bitmap);
    }

    /**
     * Description 获取键盘高度
     */
    private void getKeyBoardHeight() {

        //监听键盘的  显示和消失
        SoftKeyBoardListener.setListener(getActivity(), new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                // Only when isSystemCore is set is the pixel height sent, converted by
                // CmdsUtils.px2dip; otherwise the page is always told 0.
                if (webView.isSystemCore) {
                    //键盘弹出调用js (keyboardHeightDidChanged)
                    webView.evaluateJavascript("window.keyboardHeightDidChanged(" + CmdsUtils
                            .px2dip(mContext, height) + ");", null);
                } else {
                    webView.evaluateJavascript("window.keyboardHeightDidChanged(0);", null);
                }

            }

            @Override
            public void keyBoardHide(int height) {
                // Hiding the keyboard always reports a height of 0.
                webView.evaluateJavascript("window.keyboardHeightDidChanged(0);", null);
            }
        });
    }


    /**
     * Description 注册一些有用的广播
     */
    public void initReceiver() {

        // One receiver handles four actions; Android calls it on the main thread, so it may touch
        // the WebView directly.
        recv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("action show news ZY".equals(action)) {
                    webView.evaluateJavascript("window.updateZY();", null);
                } else if ("punch_clock_upime".equals(action)) {
                    String result = intent.getStringExtra("punch_clock_data");
                    // The upload result is parsed and, on success, reported to the page as a
                    // PUNCH_CLOCK message.
                    parseUpimeData(result);

                } else if ("punch_clock_request_success".equals(action) || "punch_clock_request_fail".equals(action)) {
                    // Success and failure both end the editor: the request's string goes to
                    // FINISH_EDITOR unchanged and is inserted into the page callback as a JSON
                    // value.
                    Message message = new Message(); //发送handler数据
                    message.what = FINISH_EDITOR;
                    message.obj = intent.getStringExtra("punch_clock_request");
                    handler.sendMessage(message);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action show news ZY");
        intentFilter.addAction("punch_clock_upime"); //上传文件的广播
        intentFilter.addAction("punch_clock_request_success"); //打卡请求成功
        intentFilter.addAction("punch_clock_request_fail"); //打卡请求失败

        // Registering with BaseActivity.PRIVATE_BROADCAST delivers only broadcasts from senders
        // holding that permission; onDestroyView unregisters this receiver.
        mContext.registerReceiver(recv, intentFilter, BaseActivity.PRIVATE_BROADCAST, null);

    }


    /**
     * Description 请求权限
     */
    public void requestPermissions() {

        // If either camera or audio permission is missing, both are requested together.
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission
                    .CAMERA, Manifest.permission
                    .RECORD_AUDIO}, 12333);
        }

    }


    /**
     * （1）开始编辑器
     * path_info  编辑器目录
     * cb
     */
    @JavascriptInterface
    public void startEditor(String path_info) {
        JSONArray jsonArray;
        try {
            // Expects [[root, sub, ...], callback id]. For [["e1","img","rec"],"c7"] the loop
            // makes files/e1 and then files/e1/e1, files/e1/img and files/e1/rec, since index 0 is
            // also joined under the root.
            jsonArray = new JSONArray(path_info);
            cb = (String) jsonArray.get(1);
            JSONArray array = (JSONArray) jsonArray.get(0);
            for (int i = 0; i < array.length(); i++) {
                if (i == 0) {
                    rootFolderName = mContext.getFilesDir().getAbsolutePath() + "/" + array.get(0).toString();
                    new File(rootFolderName).mkdirs();
                }
                String f_name = rootFolderName + "/" + array.get(i);
                new File(f_name).mkdirs();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even when parsing failed, so the page then gets the previous cb and rootFolderName.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page receives the absolute root folder path as the second callback argument.
                webView.evaluateJavascript("javascript:window.__record_callback(\"" + cb + "\",\"" + rootFolderName + "\");", null);
            }
        });
    }

    /**
     * （2）插入图片 callback
     *
     * @param info
     */
    @JavascriptInterface
    public void insertImages(String info) {
        try {
            // Expects [source, subfolder, callback id, max count]; images land in
            // rootFolderName/subfolder, and the count is read only for the gallery.
            insertImageJson = new JSONArray(info);
            imagePath = rootFolderName + "/" + insertImageJson.get(1).toString();

            if (insertImageJson.get(0).toString().equals(CAMERA)) {  //摄像头
                // Camera picks allow one picture and are cropped; gallery picks are not cropped.
                mPictureProcess.setPictureFrom(PictureFrom.CAMERA);//设置启动图片选择器目标
                mPictureProcess.setClip(true);//是否裁剪
                mPictureProcess.setMaxPictureCount(1);//设置最大选择张数
                mPictureProcess.execute(mPicturePickListener);

            } else {  //图库

                mPictureProcess.setPictureFrom(PictureFrom.GALLERY);
                mPictureProcess.setClip(false);
                mPictureProcess.setMaxPictureCount((int) insertImageJson.get(3));
                mPictureProcess.execute(mPicturePickListener);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    //图片选择监听
    OnPicturePickListener mPicturePickListener = new OnPicturePickListener() {
        @Override
        public void onSuccess(List<String> pathList) {


            // A single path ending in ".temp" is taken as a camera shot and compressed into
            // imagePath.
            if (pathList.size() == 1 && pathList.get(0).endsWith(".temp")) {   //拉起摄像头
                new CompressImageUtil().compressImage(mContext, imagePath, pathList, true, new CompressImageUtil.CompressCallBack() {
                    @Override
                    public void success(String list) {
                        Message message = new Message(); //发送handler数据
                        message.what = TAKE_PHOTO_SUCCESS;
                        message.obj = "[" + list + "]";
                        handler.sendMessage(message);

                    }
                });

            } else if (pathList.get(0).endsWith(".gif") || pathList.get(0).endsWith(".GIF")) {

                // When the first pick is a GIF, only the GIF paths are copied, uncompressed; other
                // images in the same pick are left out.
                List<String> gifList = new ArrayList<>();
                for (int i = 0; i < pathList.size(); i++) {

                    if (pathList.get(i).endsWith(".gif") || pathList.get(i).endsWith(".GIF")) {
                        gifList.add(pathList.get(i));
                    }
                }

                if (gifList.size() != 0) {
                    gifPath = new StringBuilder();
                    for (int i = 0; i < gifList.size(); i++) {
                        // Each GIF gets a fresh random name inside imagePath so repeated picks
                        // don't overwrite each other.
                        String newGifPath = imagePath + "/" + CmdsUtils.getRandomId() + ".gif";

                        File oldFile = new File(gifList.get(i));
                        // A missing source is created empty, so copyFile yields an empty target
                        // and reports "" for that entry.
                        if (!oldFile.exists()) {
                            try {
                                oldFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        File newFile = new File(newGifPath);
                        if (!newFile.exists()) {
                            try {
                                newFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // The last entry gets no trailing comma, so two GIFs give "a","b", which
                        // becomes ["a","b"] once wrapped below.
                        if (i == gifList.size()-1){
                            gifPath.append("\"" + copyFile(oldFile, newFile) + "\"");
                        }else {
                            gifPath.append("\"" + copyFile(oldFile, newFile) + "\",");
                        }


                    }
                }

                Message message = new Message(); //发送handler数据
                message.what = TAKE_PHOTO_SUCCESS;
                message.obj = "[" + gifPath.toString() + "]";
                handler.sendMessage(message);
            } else {

                // Any other pick is compressed into imagePath; the callback's text is wrapped in
                // brackets to form a JSON array.
                new CompressImageUtil().compressImage(mContext, imagePath, pathList, true, new CompressImageUtil.CompressCallBack() {
                    @Override
                    public void success(String list) {
                        Message message = new Message(); //发送handler数据
                        message.what = TAKE_PHOTO_SUCCESS;
                        message.obj = "[" + list + "]";
                        handler.sendMessage(message);

                    }
                });
            }

        }


        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            // Only a camera open failure is shown to the user; other errors are just printed.
            if (e instanceof CameraOpenException) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToast.makeText(mContext, R.string.err_open_camera, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * 删除 文件
     */
    @JavascriptInterface
    public void deleteFile(String data) {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(data);
            // Deletes only when the canonical path lies under the app's files directory; an
            // IOException from resolving it is caught below.
            File target = new File(jsonArray.get(0).toString());
            if (isInFilesDir(target)) {
                target.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isInFilesDir(File file) throws IOException {
        // The trailing separator stops a sibling such as ".../files2/a" from matching the prefix
        // ".../files/", and canonical paths resolve ".." and symbolic links before the check.
        String base = mContext.getFilesDir().getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }


    /**
     * （4）开始录音
     */

    @JavascriptInterface
    public void startRecord(String callback) { //开始录音
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(callback);
            // Index 1 is the callback id, stored already wrapped in quotes for the handler.
            startRecordCb = "\"" + jsonArray.get(1).toString() + "\"";
            mp3Name = CmdsUtils.getRandomId() + ".mp3";
            // Each recording gets a random mp3 name directly under rootFolderName; finishRecord
            // reports that same name.
            mp3Recorder = new MP3Recorder(new File(rootFolderName + "/" + mp3Name));
            mp3Recorder.start();
            // Both outcomes go through the handler so the page callback runs on the main thread.
            handler.sendEmptyMessage(START_RECORD_SUCC);
        } catch (Exception e) {
            handler.sendEmptyMessage(START_RECORD_FAIL);
            e.printStackTrace();
        }
    }


    /**
     * （5）结束录音
     */

    @JavascriptInterface
    public void finishRecord(String callback) {
        Message message = new Message();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(callback);
            // The reported path is rootFolderName joined with the name chosen by the last
            // startRecord; the recorder is stopped in the handler.
            stopRecordCb = jsonArray.get(1).toString();
            message.obj = rootFolderName + "/" + mp3Name;
            message.what = STOP_RECORD;
            handler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * （6）完成编辑器
     *
     * @param info
     */

    @JavascriptInterface
    public void finishEditor(String info) {

        handler.post(new Runnable() { // the page calls this on its bridge thread
            @Override
            public void run() {
                loadingDialog = progressDialog.getMyDialog(mContext, R.string.punch_clocking, true);
                loadingDialog.show();
            }
        });

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(info);
            // Expects [task id, commands, score, callback id]; the dialog shown above stays up
            // until FINISH_EDITOR dismisses it.
            String taskId = jsonArray.get(0).toString();
            finishEditorCb = (String) jsonArray.get(3);  //编辑器回调
            // Empty commands give a null file, which is passed on to punchClock as it is.
            File file = writeCmds((String) jsonArray.get(1)); // 写命令

            String score = jsonArray.get(2).toString();

            // The answer arrives later as a punch_clock_request_success or
            // punch_clock_request_fail broadcast, which initReceiver turns into FINISH_EDITOR.
            punchClock(taskId, file, score);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * （7）upime扩展接口
     */
    @JavascriptInterface
    public void upimeBridge_player(String info) {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(info);
            // Expects [type, id] with type a JSON integer; only type 5 opens the player, with the
            // id passed unencoded.
            int type = (int) jsonArray.get(0); //upime 文件类型
            String id = jsonArray.get(1).toString();

            if (type == 5) {
                Intent intent = new Intent();
                intent.putExtra("P403_COMMON_FILE_ID", id);
                WebWrapper.startP403Player(mContext, intent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * （8）文件上传
     */
    @JavascriptInterface
    public void upimeRecorder(String info) {
        try {
            JSONArray jsonArray = new JSONArray(info);
            // Index 0 is the callback id; the uploaded file's data comes back as a
            // punch_clock_upime broadcast, then parseUpimeData and PUNCH_CLOCK.
            recordUpimeCb = jsonArray.opt(0).toString();
            Intent intent = new Intent();
            intent.putExtra("assignUpime", true);
            intent.putExtra("punch_clock", true);
            WebWrapper.startP403Record(mContext, intent);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 写命令  到 info.plist文件
     */
    private File writeCmds(String cmds) {
        // An empty command string writes nothing and returns null.
        if (cmds.equals("")) return null;
        FileOutputStream fos = null;
        // Overwrites info.plist in the editor root on each call, encoding with the platform
        // default charset, which is UTF-8 on Android.
        File file = new File(rootFolderName + "/info.plist");
        try {
            fos = new FileOutputStream(file);
            fos.write(cmds.getBytes());
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            IOStream.closeStream(fos);
        }
        return file;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets PictureProcess finish camera or gallery requests and call
        // mPicturePickListener.
        mPictureProcess.onProcessResult(requestCode, resultCode, data);

    }

    /**
     * Holds the fragment through a weak reference and skips any message that arrives after the
     * reference is cleared.
     */
    private class WeakHandler extends Handler {
        WeakReference<ShopFragmentNew> weakReference;

        public WeakHandler(ShopFragmentNew shopFragmentNew) {
            weakReference = new WeakReference<ShopFragmentNew>(shopFragmentNew);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ShopFragmentNew shopFragmentNew = weakReference.get();
            if (shopFragmentNew != null) {
                switch (msg.what) {

                    case START_RECORD_SUCC:
                        // startRecordCb already carries its quotes; the second argument is 0 for a
                        // started recording and 1 for a failure.
                        webView.evaluateJavascript("javascript:__record_callback(" + startRecordCb + ",0);", null);
                        break;

                    case START_RECORD_FAIL:
                        webView.evaluateJavascript("javascript:__record_callback(" + startRecordCb + ",1);", null);
                        break;

                    case STOP_RECORD:
                        mp3Recorder.stop();

                        String path = (String) msg.obj;
                        // The page gets the stop callback id and the mp3 path of the finished
                        // recording.
                        webView.evaluateJavascript("javascript:window.__record_callback(\"" + stopRecordCb + "\",\"" + path + "\");", null);

                        break;

                    case TAKE_PHOTO_SUCCESS:
                        String path_photo = (String) msg.obj;
                        Log.e("路径", path_photo);
                        try {
                            // Answers only when the last insertImages call supplied a callback id
                            // at index 2.
                            if (insertImageJson != null && insertImageJson.length() > 2) {
                                String photoCb = insertImageJson.get(2).toString();
                                // CompressImageUtil.list_size is a static list; its entries are
                                // joined into a bracketed list, e.g. entries 3 and 5 give "[3,5]".
                                int size = CompressImageUtil.list_size.size();
                                StringBuilder builder = new StringBuilder();
                                builder.append("[");

                                for (int i =0 ;i<size ; i++){

                                    builder.append(CompressImageUtil.list_size.get(i));
                                    if (i != size-1){
                                        builder.append(",");
                                    }
                                }
                                builder.append("]");

                                // Calls back with the id, the array of paths and the bracketed
                                // list from list_size.
                                webView.evaluateJavascript("javascript:window.__record_callback(\"" + photoCb + "\"" + "," + path_photo + "," + builder.toString()+");", null);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;

                    case FINISH_EDITOR:
                        String answer = (String) msg.obj;
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        // The answer is inserted unquoted as a JSON value, e.g. {"code":-1} when
                        // punchClock fails to send.
                        webView.evaluateJavascript("javascript:window.__record_callback(\"" + finishEditorCb + "\"," + answer + ");", null);

                        break;

                    case PUNCH_CLOCK:
                        String upime = (String) msg.obj;
                        // The upload's obj JSON is passed to the page as a JSON value.
                        webView.evaluateJavascript("javascript:window.__record_callback(\"" + recordUpimeCb + "\"," + upime + ");", null);
                        break;
                }

            }

        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in initReceiver; each new view registers a fresh receiver.
        mContext.unregisterReceiver(recv);
    }

    /**
     * Description 打卡请求
     */
    private void punchClock(String taskId, File file, String score) {
        try {

            // Uses the plain token, not the encoded one sent to the page; the outcome is reported
            // later by broadcast.
            DataService.getService().punch_clock_request(appLike.getToken(), taskId, file, score);

        } catch (Exception e) {
            loge("出错" + e.toString());
            handler.obtainMessage(FINISH_EDITOR, "{\"code\":-1}").sendToTarget(); // as a failed answer
        }
    }

    /**
     * 解析Message中的 obj（Object对象）的数据，获取获取里面的obj（即 upime信息）
     *
     * @param result
     */

    public void parseUpimeData(String result) { //上传打卡

        JSONObject root;
        try {
            // A missing code counts as -1, so only an explicit 0 forwards obj to the page;
            // anything else shows a network error.
            root = new JSONObject(result);
            int code = root.optInt("code", -1);
            if (code == 0) {
                JSONObject obj = root.optJSONObject("obj");
                //发送 handler消息
                Message message = new Message(); //发送handler数据
                message.what = PUNCH_CLOCK;
                message.obj = obj.toString();
                handler.sendMessage(message);

            } else {
                ToastUtil.showNetErrorShort(mContext);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * loge 打印
     */
    public static void loge(String s) {
        Log.e("内容", s);
    }


    /**
     * 文件复制
     */
    public static String copyFile(File sourceFile, File targetFile) {

        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(sourceFile);
            output = new FileOutputStream(targetFile);
            // Copies in 1 KiB chunks; read returns -1 at the end of the file, which ends the loop.
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } catch (Exception e) {
            targetFile.delete(); // a partial copy is no copy: "" below
        } finally {
            try {
                input.close();
                output.close();
            } catch (Exception e2) {
            } finally {
                // The return in finally runs even when a close fails, so the result depends only
                // on the target's length: a non-empty copy returns its absolute path, an empty one
                // returns "".
                return targetFile.length() != 0 ? targetFile.getAbsolutePath() : "";
            }
        }
    }


}
