/*
 * Hosts a web page loaded from the app's assets in a WebViewWrapper and gives that page native
 * work through this fragment's @JavascriptInterface methods, exposed under two bridge names. The
 * page uses them to prepare working folders, pick or shoot images, record MP3 audio, zip and
 * submit an edit, download files for grading, share links and open other activities. Most results
 * go back to the page by posting a Message to the WeakHandler, which calls
 * window.__record_callback with a callback id the page passed earlier and that is kept in a field.
 * Broadcasts from other screens arrive through a receiver registered in onCreateView and become
 * the same handler messages. startEditor has to run first, because the image, record,
 * finish-editor and download calls index the pathList it fills.
 */
package com.briretix.student.lib.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.czt.mp3recorder.MP3Recorder;
import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.activity.CheckHomeWorkActivity;
import com.briretix.student.lib.activity.Main;
import com.briretix.student.lib.activity.WebWrapper;
import com.briretix.student.lib.activity.p403recorder_n;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.CmdsUtils;
import com.briretix.student.lib.util.CompressImageUtil;
import com.briretix.student.lib.util.ImageUtil;
import com.briretix.student.lib.util.SoftKeyBoardListener;
import com.briretix.student.lib.util.ToastUtil;
import com.briretix.student.lib.view.LoadingDialog;
import com.briretix.student.lib.view.MyToast;
import com.briretix.student.lib.view.WebViewWrapper;
import com.briretix.student.lib.view.progressDialog;
import com.briretix.util.Http;
import com.briretix.util.BriretixProp;
import com.briretix.util.ZIP;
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
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.soulwolf.image.picturelib.PictureFrom;
import net.soulwolf.image.picturelib.PictureProcess;
import net.soulwolf.image.picturelib.exception.CameraOpenException;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZyFragmentNew extends BaseFragment implements Main.MyListener {
    /**
     * The page's folder selector is compared with CMDS and RCMDS to choose between pathList entry
     * 1 and entry 2.
     */
    public static final String CMDS = "cmds";
    public static final String RCMDS = "rcmds";
    public static final String CAMERA = "cam";
    /**
     * Values for Message.what posted to the WeakHandler; handleMessage switches on them to pick
     * the JavaScript callback it runs.
     */
    public static final int START_RECORD_SUCC = 0;
    public static final int START_RECORD_FAIL = 1;
    public static final int STOP_RECORD = 2;
    public static final int TAKE_PHOTO_SUCCESS = 3;
    public static final int FINISH_EDITOR = 4;
    public static final int PIGAI_SUCC = 5;
    public static final int DOWNLOAD_SUCC = 6;
    public static final int PUBLISH_ANSWER_SUCC = 7;
    public static final int STOP_PLAYER = 8;
    public static final int ASSIGN_UPIME = 9;

    /**
     * Keys for intent extras and broadcast actions shared with the grading screen. PI_ZHU is
     * compared with pigaiType to decide what happens when a download finishes.
     */
    public static final String HOMEWORK_ID = "zyId";
    public static final String IMAGE_NAME_LIST = "image_name_list";
    public static final String PI_ZHU = "pizhu";
    public static final String PIZHU_FILE_ID = "pizhu_file_id";
    public static final String PIZHU_URL = "pizhu_url";
    public static final String PIGAI_CB = "pigai_cb";
    public static final String PLIST_PATH = "plist_path";
    public static final String CLOSE_CHECK_HOMEWORK = "close_check_homework";
    public static final String PIZHU_SUCC = "pizhu_succ";
    public static final String IS_ZYJ = "is_zyj";
    public static final String PGDURATION = "pg_duration";
    public static final String PHOTE = "lib";

    RelativeLayout view;
    Context mContext;
    Tencent mTencent;
    IWXAPI wxApi;

    WebViewWrapper webView;
    /**
     * Holds the working folders startEditor created, in the order the page listed them. Index 0 is
     * the folder that is zipped, downloaded into and holds info.plist, index 1 takes "cmds" media
     * and index 2 takes the other media.
     */
    public ArrayList<String> pathList = new ArrayList<>();
    /**
     * The arguments of the last insertImages call: index 0 is the source, index 1 is the folder
     * selector and index 2 is the callback id used by TAKE_PHOTO_SUCCESS.
     */
    JSONArray insertImageJson;
    MP3Recorder mp3Recorder;
    String finishEditorCb;
    /**
     * Unlike the other callback ids, startRecordCb is stored with its quotes already added,
     * because the START_RECORD cases insert it unquoted.
     */
    String startRecordCb;
    String stopRecordCb;
    String pigaiCb;
    String pigaiType;
    /**
     * Shared by startRecord and finishRecord so that finishRecord can rebuild the path of the file
     * being recorded.
     */
    String mp3Name;
    String zyId;
    String pigaiFileId;
    String pigaiUrl;
    String rootFolderName;
    String publishAnswerCb;
    String recordUpimeCb;
    LoadingDialog myDialog;
    /**
     * The list of files to download and the position in it. contralDownLoad reads both, and each
     * successful download advances downIndex.
     */
    JSONArray downLoadInfoArray;
    private StringBuilder gifPath;
    WeakHandler handler;
    BroadcastReceiver recv;
    int downIndex = 0;
    /**
     * Read from the "supportZyj" argument. When it is set, "&iszuoyeji=true" is added to the page
     * URL and the value is passed on to the grading screen.
     */
    boolean isZYJ;

    PictureProcess mPictureProcess;
    Logger logger = Logger.getLogger(ZyFragmentNew.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as the host activity's window is showing.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The order matters: mContext must be set before initReceiver registers with it, and
        // handler must exist before a broadcast can post to it. The keyboard listener only touches
        // webView when a keyboard event arrives, by which point initWebWrapper has created it.
        view = (RelativeLayout) inflater.inflate(R.layout.zy_new_layout, container, false);
        mContext = getActivity();
        Bundle bundle = getArguments();
        if (bundle != null) {
            isZYJ = bundle.getBoolean("supportZyj", false);
        }
        // PictureProcess is bound to this fragment, and onActivityResult forwards picker results
        // to it so that they reach mPicturePickListener.
        mPictureProcess = new PictureProcess(this);
        mPictureProcess.setOrientation(Configuration.ORIENTATION_PORTRAIT);
        handler = new WeakHandler(this);
        getKeyBoardHeight();
        initReceiver();
        initWebWrapper();
        requestPermissions();//申请录音 相机权限
        return view;
    }

    /**
     * Created in onCreateView on the main thread, so it uses the main Looper. Bridge and download
     * threads post here, and that moves every evaluateJavascript call onto the main thread. A
     * message is ignored once the weak reference has been cleared.
     */
    private class WeakHandler extends Handler {
        WeakReference<ZyFragmentNew> weakReference;

        public WeakHandler(ZyFragmentNew zyFragmentNew) {
            weakReference = new WeakReference<>(zyFragmentNew);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ZyFragmentNew zyFragmentNew = weakReference.get();
            if (zyFragmentNew != null) {
                switch (msg.what) {
                    case START_RECORD_SUCC:
                        // startRecordCb already carries its quotes, so the page receives ("id",0)
                        // for success or ("id",1) for failure.
                        webView.evaluateJavascript("javascript:__record_callback(" + startRecordCb + ",0);", null);
                        break;
                    case START_RECORD_FAIL:
                        webView.evaluateJavascript("javascript:__record_callback(" + startRecordCb + ",1);", null);
                        break;
                    case STOP_RECORD:
                        // The recorder is stopped here on the main thread before the page is told
                        // the quoted path of the finished MP3.
                        mp3Recorder.stop();
                        String path = (String) msg.obj;
                        webView.evaluateJavascript("javascript:window.__record_callback(\"" + stopRecordCb + "\",\"" + path + "\");", null);
                        break;
                    case TAKE_PHOTO_SUCCESS:
                        String imageList = (String) msg.obj;
                        Log.e("最终路径", imageList);
                        try {
                            // The length check guards index 2, which holds the callback id.
                            // imageList is already a bracketed JSON array literal and is inserted
                            // as raw script.
                            if (insertImageJson != null && insertImageJson.length() > 2) {
                                webView.evaluateJavascript("javascript:window.__record_callback(\"" + insertImageJson.get(2).toString() + "\"," + imageList + ");", null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case FINISH_EDITOR:
                        String uploadResult = (String) msg.obj;
                        // The "finish_editor" broadcast extra is inserted unquoted, so it has to
                        // be valid JavaScript, such as a JSON object.
                        webView.evaluateJavascript("javascript:window.__record_callback(\"" + finishEditorCb + "\"," + uploadResult + ");", null);
                        break;
                    case PIGAI_SUCC:
                        String data = (String) msg.obj;
                        webView.evaluateJavascript("javascript:window.__record_callback(\"" + pigaiCb + "\"," + data + ");", null);
                        break;
                    case DOWNLOAD_SUCC:
                        // After a download the page gets a one-element array holding pathList
                        // entry 0, the folder the files were saved into.
                        webView.evaluateJavascript("javascript:window.__record_callback(\"" + pigaiCb + "\",[\"" + pathList.get(0) + "\"]);", null);
                        break;
                    case PUBLISH_ANSWER_SUCC:
                        String result = (String) msg.obj;
                        webView.evaluateJavascript("javascript:window.__record_callback(\"" + publishAnswerCb + "\"," + result + ");", null);
                        break;
                    case ASSIGN_UPIME:
                        String jsonStr = (String) msg.obj;
                        webView.evaluateJavascript("javascript:window.__record_callback(\"" + recordUpimeCb + "\"," + jsonStr + ");", null);
                        break;
                }
            }
        }
    }

    /**
     * Maps broadcast actions either to page calls or to handler messages. It is registered with
     * the BaseActivity.PRIVATE_BROADCAST permission, so only senders that hold that permission get
     * through. With no scheduler handler given, onReceive runs on the main thread.
     */
    public void initReceiver() {
        recv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("action show news ZY".equals(action)) {
                    // Asks the page to reload its homework list.
                    webView.evaluateJavascript("window.updateZY();", null);
                } else if ("zy_submit_succ".equals(action) || "zy_submit_fail".equals(action)) {
                    // Success and failure of a submission both produce FINISH_EDITOR. The page
                    // tells them apart by the content of the "finish_editor" extra.
                    Message message = new Message();
                    message.what = FINISH_EDITOR;
                    message.obj = intent.getStringExtra("finish_editor");
                    handler.sendMessage(message);
                } else if ("publish_answer_succ".equals(action)) {
                    Message message = new Message();
                    message.what = PUBLISH_ANSWER_SUCC;
                    message.obj = intent.getStringExtra("answer");
                    handler.sendMessage(message);
                } else if (PIZHU_SUCC.equals(action)) {
                    String data = intent.getStringExtra("data");
                    Message message = new Message();
                    message.what = PIGAI_SUCC;
                    message.obj = data;
                    handler.sendMessage(message);
                } else if (CLOSE_CHECK_HOMEWORK.equals(action)) {
                    closeCheck();
                } else if ("assign_newzy_upime".equals(action)) {
                    String jsonStr = intent.getStringExtra("zyUpime");
                    // This result is unpacked by parseUpimeData rather than forwarded as it is.
                    parseUpimeData(jsonStr);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("action show news ZY");
        filter.addAction("zy_submit_succ");
        filter.addAction("zy_submit_fail");
        filter.addAction("publish_answer_succ");
        filter.addAction(CLOSE_CHECK_HOMEWORK);
        filter.addAction(PIZHU_SUCC);
        filter.addAction("assign_newzy_upime");//录制语音结果返回
        mContext.registerReceiver(recv, filter, BaseActivity.PRIVATE_BROADCAST, null);
    }

    /**
     * A "code" of 0 forwards the "obj" member as JSON text to the page. A missing code defaults to
     * -1, and any nonzero code shows a network error toast. For example, {"code":0,"obj":{"a":1}}
     * posts {"a":1} with recordUpimeCb, while {"code":3} only shows the toast. Text that does not
     * parse is logged and nothing is sent.
     */
    public void parseUpimeData(String dataStr) {
        try {
            JSONObject jsonObject = new JSONObject(dataStr);
            int code = jsonObject.optInt("code", -1);
            if (code == 0) {
                JSONObject obj = jsonObject.optJSONObject("obj");
                Message message = new Message();
                message.what = ASSIGN_UPIME;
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
     * Both permissions are requested together, with request code 12333, when either one is
     * missing. The call only asks for them and does not wait for the user's answer.
     */
    public void requestPermissions() {
        boolean hasPermission = ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext,android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CAMERA,android.Manifest.permission.RECORD_AUDIO}, 12333);
        }
    }

    /**
     * Builds the asset page URL and passes in the token, the user id, a user type of "t" for
     * teachers or "s" otherwise, the server as dhost, the server plus "static/yxt/" as rhost, and
     * the app version. The values are joined in as they are.
     */
    public void initWebWrapper() {
        String user = appLike.isTeacher() ? "t" : "s";
        final String url = "file:///android_asset/new_zy.html"
                + "?appType=nhomework"
                + "&token=" + appLike.getEncodeToken()
                + "&userid=" + appLike.getBriretixUserId()
                + "&userType=" + user
                + "&dhost=" + BriretixProp.getThrift_server()
                + "&rhost=" + BriretixProp.getThrift_server() + "static/yxt/"
                + "&androidVersion=" + BriretixProp.getApp_ver();
        webView = new WebViewWrapper();
        webView.setListener(new WebViewWrapper.Listener() {
            @Override
            public void onPageFinished() {
                super.onPageFinished();
            }

            @Override
            public void onPageStart() {
                super.onPageStart();
            }

            // The wrapped WebView exists only after init completes, so it is added to the layout,
            // configured, loaded and given its bridges here. Both bridge names point to this same
            // object, so the page can reach every @JavascriptInterface method through either name.
            @Override
            public void onCompleted() {
                View v = webView.getWebView();
                view.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                webView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); // debug builds only
                webView.setProperty();
                webView.setJavaScriptEnabled(true);
                if (isZYJ) {
                    webView.loadUrl(url + "&iszuoyeji=true");
                } else {
                    webView.loadUrl(url);
                }
                webView.addJavascriptInterface(ZyFragmentNew.this, "p403");
                webView.addJavascriptInterface(ZyFragmentNew.this, "upimeNative_");
                ImageUtil.getInsatnce().saveWebviewImageToGallery(getActivity(), v, webView.isSystemCore);
            }
        });
        // Starts the wrapper's setup, and the listener above then runs onCompleted.
        webView.init(getActivity());
    }

    /**
     * data is a JSON array whose element 0 is an array of folder names. The method creates
     * files/12138 as the root and then one subfolder for each name. A folder is kept if it was
     * created or already exists. For example, [["a","b","c"]] gives pathList = [root/a, root/b,
     * root/c]. mkdir does not create parents, so a name whose parent is missing is left out, and
     * every later entry moves down one index.
     */
    @JavascriptInterface
    public void startEditor(String data) {
        String filesDir = mContext.getFilesDir().getAbsolutePath();
        rootFolderName = filesDir + '/' + "12138";
        File destDir = new File(rootFolderName);
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        // Clearing first stops folders from an earlier session from shifting the indexes that the
        // other methods rely on.
        pathList.clear();
        try {
            JSONArray args = new JSONArray(data);
            JSONArray folders = new JSONArray(args.get(0).toString());
            for (int i = 0; i < folders.length(); i++) {
                String filePath = rootFolderName + "/" + folders.get(i);
                File folder = new File(filePath);
                boolean created = folder.mkdir();
                if (created || folder.isDirectory()) { // also a folder left from an earlier edit
                    pathList.add(filePath);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The arguments are [source, folder selector, callback id]. "cam" opens the camera for one
     * cropped picture. Any other source opens the gallery for up to three pictures without
     * cropping. The picked paths arrive later through onActivityResult and mPicturePickListener.
     */
    @JavascriptInterface
    public void insertImages(String data) {
        try {
            insertImageJson = new JSONArray(data);
            if (insertImageJson.get(0).toString().equals(CAMERA)) {//相机
                mPictureProcess.setPictureFrom(PictureFrom.CAMERA);
                mPictureProcess.setClip(true);
                mPictureProcess.setMaxPictureCount(1);
                mPictureProcess.execute(mPicturePickListener);
            } else {
                mPictureProcess.setPictureFrom(PictureFrom.GALLERY);
                mPictureProcess.setClip(false);
                mPictureProcess.setMaxPictureCount(3);
                mPictureProcess.execute(mPicturePickListener);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the target folder: "cmds" uses pathList entry 1 and anything else uses entry 2. Each
     * branch below posts TAKE_PHOTO_SUCCESS with the file list wrapped in brackets, so the page
     * gets a JSON array literal.
     */
    OnPicturePickListener mPicturePickListener = new OnPicturePickListener() {
        @Override
        public void onSuccess(List<String> paths) {
            logger.debug(paths);
            String folder = "";
            try {
                String rOrCmds = insertImageJson.get(1).toString();
                if (rOrCmds.equals(CMDS)) {
                    folder = pathList.get(1);
                } else {
                    folder = pathList.get(2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A single path ending in ".temp" is treated as a camera shot and goes through the
            // compressor, which crops it.
            if (paths.size() == 1 && paths.get(0).endsWith(".temp")) {
                CompressImageUtil compressImageUtil = new CompressImageUtil();//主要用于相机拍摄，切图
                compressImageUtil.compressImage(mContext, folder, paths, true, new CompressImageUtil.CompressCallBack() {
                    @Override
                    public void success(String imageList) {
                        Message message = new Message();
                        message.what = TAKE_PHOTO_SUCCESS;
                        message.obj = "[" + imageList + "]";
                        handler.sendMessage(message);
                    }
                });
            } else if (paths.get(0).endsWith(".gif") || paths.get(0).endsWith(".GIF")) {
                List<String> gifs = new ArrayList<>();
                for (String path : paths) {
                    if (path.endsWith(".gif") || path.endsWith(".GIF")) {
                        gifs.add(path);
                    }
                }
                if (gifs.size() != 0) {
                    gifPath = new StringBuilder();
                    // Each GIF is copied under a random name into the folder and its quoted path
                    // is appended. For example, two GIFs give "/f/x.gif","/f/y.gif", which is
                    // later wrapped as ["/f/x.gif","/f/y.gif"].
                    for (int i = 0, size = gifs.size(); i < size; i++) {
                        String randomId = CmdsUtils.getRandomId();
                        String path = folder + "/" + randomId + ".gif";
                        File from = new File(gifs.get(i));
                        // A missing source is created as an empty file. The copy then leaves the
                        // destination empty, copyFile returns "", and that entry reaches the page
                        // as "".
                        if (!from.exists()) {
                            try {
                                from.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        File to = new File(path);
                        if (!to.exists()) {
                            try {
                                to.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // A comma goes after every entry except the last, so the list stays a
                        // valid array body.
                        if (i != size - 1) {
                            gifPath.append("\"" + copyFile(from, to) + "\",");
                        } else {
                            gifPath.append("\"" + copyFile(from, to) + "\"");
                        }
                    }
                }
                Message message = new Message();
                message.what = TAKE_PHOTO_SUCCESS;
                message.obj = "[" + gifPath.toString() + "]";
                handler.sendMessage(message);
            } else {
                new CompressImageUtil().compressImage(mContext, folder, paths, true, new CompressImageUtil.CompressCallBack() {
                    @Override
                    public void success(String imageList) {
                        Message message = new Message();
                        message.what = TAKE_PHOTO_SUCCESS;
                        message.obj = "[" + imageList + "]";
                        handler.sendMessage(message);
                    }
                });
            }
        }

        // Only a camera open failure is shown to the user. The toast is posted with runOnUiThread
        // so that it shows on the main thread.
        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            logger.debug(e);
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
     * The arguments are [selector, callback id]. The MP3 gets a random name that is kept in
     * mp3Name. "cmds" records into pathList entry 1 and "rcmds" into entry 2. Bridge methods run
     * on a WebView background thread, so the result is reported through the handler. If no
     * recorder exists, start throws and the catch reports failure.
     */
    @JavascriptInterface
    public void startRecord(String data) {
        String mp3Path = "";
        try {
            JSONArray jsonArray = new JSONArray(data);
            // The quotes are added here because the handler inserts startRecordCb without quotes.
            startRecordCb = "\"" + jsonArray.get(1).toString() + "\"";
            mp3Name = CmdsUtils.getRandomId() + ".mp3";
            if (jsonArray.get(0).equals(CMDS)) {
                mp3Path = pathList.get(1) + "/" + mp3Name;
                mp3Recorder = new MP3Recorder(new File(mp3Path));
            } else if (jsonArray.get(0).equals(RCMDS)) {
                mp3Path = pathList.get(2) + "/" + mp3Name;
                mp3Recorder = new MP3Recorder(new File(mp3Path));
            }
            mp3Recorder.start();
            handler.sendEmptyMessage(START_RECORD_SUCC);
        } catch (Exception e) {
            handler.sendEmptyMessage(START_RECORD_FAIL);
            e.printStackTrace();
        }
    }

    /**
     * The arguments are [selector, callback id]. The path is rebuilt from mp3Name of the last
     * startRecord call. Here any selector other than "cmds" chooses entry 2. Stopping is left to
     * the STOP_RECORD case so that it happens on the main thread.
     */
    @JavascriptInterface
    public void finishRecord(String data) {
        String mp3Path = "";
        Message message = new Message();
        try {
            JSONArray jsonArray = new JSONArray(data);
            stopRecordCb = jsonArray.get(1).toString();
            if (jsonArray.get(0).equals(CMDS)) {
                mp3Path = pathList.get(1) + "/" + mp3Name;
            } else {
                mp3Path = pathList.get(2) + "/" + mp3Name;
            }
            message.obj = mp3Path;
            message.what = STOP_RECORD;
            handler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The arguments are read by index: 1 is the command text, 2 is the submission id and 3 is the
     * callback id. Index 0 is not read. The command text goes into info.plist, pathList entry 0 is
     * zipped and submitted, and the outcome comes back later through the zy_submit_succ or
     * zy_submit_fail broadcast as FINISH_EDITOR.
     */
    @JavascriptInterface
    public void finishEditor(String data) {
        try {
            JSONArray array = new JSONArray(data);
            finishEditorCb = (String) array.get(3);//回调
            writeCmds((String) array.get(1));
            // The archive is placed in the root folder, as a sibling of pathList entry 0, so it is
            // not inside the folder being zipped.
            String zipPath = rootFolderName + "/" + CmdsUtils.getRandomId() + ".briretix";
            File f = new File(zipPath);
            zipAndSubmit(pathList.get(0), f.getAbsolutePath(), array.get(2).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The arguments are [homework id, callback id]. This opens p403recorder_n, and its result
     * comes back through the "publish_answer_succ" broadcast as PUBLISH_ANSWER_SUCC.
     */
    @JavascriptInterface
    public void publishAnswer(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            Intent intent = new Intent();
            intent.setClass(getActivity(), p403recorder_n.class);
            intent.putExtra(HOMEWORK_ID, jsonArray.get(0).toString());
            publishAnswerCb = jsonArray.get(1).toString();
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The arguments are [type, file id]. Only type 5 does anything: it opens the player with the
     * file id. Element 0 must be a JSON integer for the Integer cast to work.
     */
    @JavascriptInterface//播放语音入口。
    public void upimeBridge_player(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            int type = (Integer) jsonArray.get(0);
            String fileId = jsonArray.get(1).toString();
            if (type == 5) {
                Intent intent = new Intent();
                intent.putExtra("P403_COMMON_FILE_ID", fileId);
                WebWrapper.startP403Player(mContext, intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //录制语音入口
    @JavascriptInterface
    public void upimeRecorder(String data) {
        // The only argument is the callback id. This opens the recorder with "assignUpime" set,
        // and the result returns through the "assign_newzy_upime" broadcast, parseUpimeData and
        // ASSIGN_UPIME.
        try {
            JSONArray jsonArray = new JSONArray(data);
            recordUpimeCb = jsonArray.opt(0).toString();
            Intent intent = new Intent();
            intent.putExtra("assignUpime", true);
            WebWrapper.startP403Record(mContext, intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The arguments are read by index: 0 is the file list, 1 is the URL, 2 is the type, 4 is the
     * homework id, 5 is the file id, 6 is the callback id and 7 is an optional duration. Index 3
     * is not read. downIndex is reset, the loading dialog is shown and the sequential download
     * chain starts at 0.
     */
    @JavascriptInterface
    public void downloadThreadFile(String downLoadZyString) {
        downIndex = 0;
        try {
            JSONArray jsonArray = new JSONArray(downLoadZyString);
            downLoadInfoArray = new JSONArray(jsonArray.get(0).toString());
            pigaiUrl = jsonArray.get(1).toString();
            pigaiType = jsonArray.get(2).toString();
            zyId = jsonArray.get(4).toString();
            pigaiFileId = jsonArray.get(5).toString();
            pigaiCb = jsonArray.get(6).toString();
            // The duration is optional. When it is absent, pgDuration keeps the value from an
            // earlier call.
            if (jsonArray.length() > 7) {
                pgDuration = jsonArray.getLong(7);
            }
            myDialog = progressDialog.getMyDialog(mContext, R.string.loading, true);
            myDialog.show();
            contralDownLoad(downIndex);
        } catch (Exception e) {
            logger.error(e);
            e.printStackTrace();
        }
    }

    /**
     * true hides the main navigation and clears inmain, so onBackPressed reports the back press as
     * handled. false shows the navigation again. Element 0 must be a JSON boolean.
     */
    @JavascriptInterface
    public void requireFullscreen(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            Boolean res = (Boolean) jsonArray.get(0);
            if (res) {
                inmain = false;
                getActivity().sendBroadcast(new Intent("main na hide"));
            } else {
                inmain = true;
                getActivity().sendBroadcast(new Intent("main na show"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by onBackPressed. It is false only while the page holds fullscreen.
     */
    boolean inmain = true;

    /**
     * The argument is ignored, and only the token error broadcast is sent.
     */
    @JavascriptInterface
    public void tokenError(String errorToken) {
        mContext.sendBroadcast(new Intent("token error no tip"));
    }

    interface BitmapURLInterface {
        public void completeImage(Bitmap bitmap);
    }

    //图片链接转换成bitmap对象
    public void returnBitMap(final String url, final BitmapURLInterface bitmapURLInterface) {
        // Downloads and decodes the image on a new thread, and the callback runs on that thread,
        // not the main one. A malformed URL or an IO error means the callback is not called at
        // all. If the data cannot be decoded, decodeStream gives the callback null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL myFileUrl = null;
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
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    bitmapURLInterface.completeImage(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sent to the grading screen as PGDURATION.
     */
    long pgDuration = 0;

    /**
     * The only argument is a JSON object given as text. Its "type" is 0 for a WeChat friend, 1 for
     * WeChat moments and 2 for QQ. The WeChat API is created and registered once and then reused,
     * while the Tencent instance is created again on every call.
     */
    @JavascriptInterface
    public void share(final String str) {
//        分享到微信
//            0 分享给好友,
//            1 分享到朋友圈
//        分享到qq
//            2 分享到qq
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wxApi == null) {
                    wxApi = WXAPIFactory.createWXAPI(getActivity(), getString(R.string.wx_app_id), true);
                    wxApi.registerApp(getString(R.string.wx_app_id));
                }
                mTencent = Tencent.createInstance(getString(R.string.qq_app_id), getActivity().getApplicationContext());
                final JSONObject paramsJson;
                try {
                    JSONArray jsonArray = new JSONArray(str);
                    paramsJson = new JSONObject(jsonArray.get(0).toString());
                    final int type = paramsJson.optInt("type", 0);
                    if (type == 0 || type == 1) {
                        String imgUrl = paramsJson.optString("imgUrl");
                        if (TextUtils.isEmpty(imgUrl)) // optString gives "" when there is none
                            return;
                        // The WeChat request is built and sent on the image download thread once
                        // the thumbnail source arrives.
                        returnBitMap(imgUrl, new BitmapURLInterface() {
                            @Override
                            public void completeImage(final Bitmap bitmap) {
                                try {
                                    WXWebpageObject webpage = new WXWebpageObject();
                                    // A channel parameter is appended to the link. For example,
                                    // "...?id=1" with type 0 becomes
                                    // "...?id=1&td_channelid=wechat_session".
                                    webpage.webpageUrl = paramsJson.optString("url") + (type == 0 ?
                                            "&td_channelid=wechat_session" : "&td_channelid=wechat_moments");
                                    WXMediaMessage msg = new WXMediaMessage(webpage);
                                    msg.title = paramsJson.optString("title");
                                    msg.description = paramsJson.optString("desc");
                                    // The image is scaled to a 150x150 thumbnail, and the original
                                    // is recycled only after the scaled copy exists.
                                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                                    bitmap.recycle();
                                    msg.setThumbImage(thumbBmp);
                                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                                    req.transaction = "briretix share";
                                    req.message = msg;
                                    req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                                    // When sendReq returns false, a toast asks the user to install
                                    // WeChat.
                                    if (!wxApi.sendReq(req))
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.showShort(mContext,R.string.install_wechat_share);
                                            }
                                        });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (type == 2) {
                        try {
                            Bundle params = new Bundle();
                            params.putInt("req_type", 1);
                            params.putString("title", paramsJson.optString("title"));
                            params.putString("summary", paramsJson.optString("desc"));
                            params.putString("targetUrl", paramsJson.optString("url") + "&td_channelid=qq");
                            params.putString("imageUrl", paramsJson.optString("imgUrl"));
                            mTencent.shareToQQ(getActivity(), params, null);
                        } catch (Exception e) {
                            ToastUtil.showShort(mContext,R.string.install_qq_share);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A step of the sequential download chain. When index equals the list length, the dialog is
     * dismissed and then either the page gets DOWNLOAD_SUCC or, for PI_ZHU, the grading screen
     * opens. An empty list finishes at once. Otherwise the entry's "url" is saved as pathList
     * entry 0 plus "name". For example, three entries download 0, 1 and 2 in turn, each success
     * moves downIndex on, and index 3 finishes. An entry that does not parse is logged and the
     * chain stops there.
     */
    public void contralDownLoad(int index) {
        if (index == downLoadInfoArray.length()) {
            myDialog.dismiss();
            if (!pigaiType.equals(PI_ZHU)) {
                handler.sendEmptyMessage(DOWNLOAD_SUCC);
            }
            if (pigaiType.equals(PI_ZHU)) {
                goToCheckHomeWork();
            }
        } else {
            try {
                JSONObject object = new JSONObject(downLoadInfoArray.get(index).toString());
                String fileName = object.optString("name");
                String path = pathList.get(0) + "/" + fileName;
                // An entry whose name resolves outside the root, for example "../../x", is logged
                // and skipped, and the chain moves on to the next entry.
                if (!isInsideFolder(rootFolderName, path)) {
                    logger.error("skip download outside folder: " + fileName);
                    downIndex++;
                    contralDownLoad(downIndex);
                    return;
                }
                downLoadZy(object.optString("url"), path);
            } catch (JSONException e) {
                logger.error(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
     * appended so that a sibling with a longer name does not match. For example, with base
     * /d/12138, the path /d/121389/f fails because it does not start with "/d/12138/". A path
     * equal to the base also fails, and an IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each file is fetched on its own new thread. On success the next step of the chain runs on
     * that thread. Progress is ignored. On error the dialog is closed and a network toast shows on
     * the main thread, and the chain stops without calling back to the page.
     */
    public void downLoadZy(final String url, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Http.downloadWithProgress(url, path, new Http.DownloadProgress() {
                    @Override
                    public void success() {
                        downIndex++;
                        contralDownLoad(downIndex);
                    }

                    @Override
                    public void progress(int percent) {
                    }

                    @Override
                    public void error() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myDialog.dismiss();
                                ToastUtil.showNetErrorShort(mContext);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Passes the download folder and the grading parameters to CheckHomeWorkActivity. Its results
     * come back through the PIZHU_SUCC broadcast as PIGAI_SUCC, or through CLOSE_CHECK_HOMEWORK as
     * closeCheck.
     */
    public void goToCheckHomeWork() {
        Intent intent = new Intent();
        intent.putExtra(PLIST_PATH, pathList.get(0));
        intent.putExtra(HOMEWORK_ID, zyId);
        intent.putExtra(PIGAI_CB, pigaiCb);
        intent.putExtra(PIZHU_FILE_ID, pigaiFileId);
        intent.putExtra(PIZHU_URL, pigaiUrl);
        intent.putExtra(IS_ZYJ, isZYJ);
        intent.putExtra(PGDURATION, pgDuration);
        intent.setClass(getActivity(), CheckHomeWorkActivity.class);
        startActivity(intent);
    }

    /**
     * Overwrites info.plist in pathList entry 0 with the page's text, encoded as bytes in the
     * default charset. Errors are only logged, and finishEditor still zips the folder afterwards.
     */
    public void writeCmds(String cmds) {
        File f = new File(pathList.get(0) + "/" + "info.plist");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
            fos.write(cmds.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the page, through pigaiCb, that grading was closed, by passing the literal "back".
     */
    public void closeCheck() {
        webView.evaluateJavascript("javascript:window.__record_callback(\"" + pigaiCb + "\",\"" + "back" + "\");", null);
    }

    /**
     * Copies the file through a 1024-byte buffer. For example, a 2500-byte source is written as
     * 1024, 1024 and then 452 bytes. Exceptions are swallowed.
     */
    public static String copyFile(File srcFile, File destFile) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        String filePath = "";
        try {
            inputStream = new FileInputStream(srcFile);
            outputStream = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            //关闭流
            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
        } finally {
            //关闭流
            try {
                inputStream.close();
                outputStream.close();
            } catch (Exception e) {
            }
            // Only a destination that is not empty counts as a copy, so a failed or empty copy
            // returns "".
            if (destFile.length() != 0) {
                filePath = destFile.getAbsolutePath();
            }
        }
        return filePath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, PictureProcess would never get the camera or gallery result, and
        // mPicturePickListener would not fire.
        mPictureProcess.onProcessResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        if (webView != null) {
            // The page is told about every back press. The return value is true only while the
            // page holds fullscreen, that is, while inmain is false.
            webView.evaluateJavascript("window.nativeBack();", null);
        }
        return !inmain;
    }

    @Override
    public void onResume() {
        // When the fragment is visible it becomes Main's listener. onPause clears that and
        // onHiddenChanged toggles it, so only the fragment on screen receives Main's calls.
        webView.evaluateJavascript("window.applicationEnterForeground();", null);
        if (isVisible()) {
            Main.myListener = this;
        }
        super.onResume();
    }

    boolean needPause = false;

    @Override
    public void onPause() {
        Main.myListener = null;
        super.onPause();
        webView.evaluateJavascript("window.applicationEnterBackground();", null);
        needPause = true;
        // A recording that is still running is stopped when the fragment pauses.
        if (mp3Recorder != null && !mp3Recorder.isPausing()) {
            mp3Recorder.stop();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Main.myListener = hidden ? null : this;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView. The page is switched to a blank document
        // before the WebView is destroyed.
        super.onDestroyView();
        mContext.unregisterReceiver(recv);
        webView.loadUrl("about:blank");
        webView.destroy();
    }

    /**
     * The folder is zipped first, and submission is attempted only if the archive file exists.
     * Otherwise a send error toast is shown. The submission result comes back by broadcast, not
     * from this call.
     */
    public void zipAndSubmit(String sourceFolderPath, String destFilePath, String id) {
        ZIP.ZipFolder(sourceFolderPath, destFilePath);
        File file = new File(destFilePath);
        if (file.exists()) {
            try {
                DataService.getService().submitHomeWork(appLike.getToken(), destFilePath, id);
            } catch (Exception e) {
                logger.error(e);
                e.printStackTrace();
            }
        } else {
            ToastUtil.showShort(mContext, R.string.send_error);
        }
    }

    /**
     * Returns the names of the plain files directly inside the folder. Subfolders are left out and
     * their contents are not read.
     */
    public static Vector<String> getFileName(String fileDir) {
        Vector<String> vector = new Vector<String>();
        File file = new File(fileDir);
        File[] files = file.listFiles();// 读取
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                vector.add(files[i].getName());
            }
        }
        return vector;
    }

    /**
     * When the keyboard opens, the page gets the height converted to dp, but only if the wrapper
     * uses the system WebView core; otherwise it gets 0. When the keyboard closes, it gets 0.
     */
    public void getKeyBoardHeight() {
        SoftKeyBoardListener.setListener(getActivity(), new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                if (webView.isSystemCore) {
                    webView.evaluateJavascript("window.keyboardHeightDidChanged(" + CmdsUtils.px2dip(mContext, height) + ");", null);
                } else {
                    webView.evaluateJavascript("window.keyboardHeightDidChanged(0);", null);
                }
            }

            @Override
            public void keyBoardHide(int height) {
                webView.evaluateJavascript("window.keyboardHeightDidChanged(0);", null);
            }
        });
    }
}
