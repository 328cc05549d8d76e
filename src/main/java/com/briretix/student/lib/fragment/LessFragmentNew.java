/*
 * Loads a course page from a bundled HTML asset into a web view and exposes this fragment to the
 * page's JavaScript under two bridge names. Through that bridge the page can create working
 * folders, record MP3 audio, take or pick images, write and submit an info file, save images to
 * the gallery, and open player, recorder and live classroom screens. Bridge calls arrive off the
 * UI thread, so most results go through WeakHandler, which calls the page's
 * window.__record_callback on the main thread with the callback id the page supplied. Broadcasts
 * received while the view exists feed that same handler with submission and recorder results.
 * startEditor has to run before recording, image insertion or finishEditor, because those build
 * their paths from the rootFolderName it sets.
 */
package com.briretix.student.lib.fragment;

import android.Manifest;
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
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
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

/**
 * @description: 课程的fragment
 */
public class LessFragmentNew extends BaseFragment implements Main.MyListener{

    RelativeLayout view;
    WebViewWrapper webView;
    /**
     * True while the page is not in fullscreen mode; requireFullscreen flips it, and onBackPressed
     * reads it.
     */
    boolean inmain=true;
    /**
     * insertImages compares the first element of its data to this value to choose the camera over
     * the gallery.
     */
    public static final String CAMERA = "cam";
    MP3Recorder mp3Recorder;

    /**
     * These are WeakHandler message codes; each one selects which stored callback id the page is
     * answered with.
     */
    public static final int START_RECORD_SUCC = 0;
    public static final int START_RECORD_FAIL = 1;
    public static final int STOP_RECORD = 2;
    public static final int TAKE_PHOTO_SUCCESS = 3;
    public static final int FINISH_EDITOR = 4;
    public static final int PUNCH_CLOCK = 5;
    /**
     * Filled only in the GIF branch of mPicturePickListener, as comma-separated quoted paths
     * without the outer brackets.
     */
    StringBuilder gifPath;
    WeakHandler handler;
    /**
     * mp3Name is set by startRecord and read by finishRecord. startRecordCb is stored with its
     * surrounding quotes already added.
     */
    String mp3Name,startRecordCb;
    String finishEditorCb;
    String stopRecordCb;
    /**
     * Set by startEditor as filesDir/<first folder name>; recordings, image folders and info.plist
     * all resolve against it.
     */
    String rootFolderName;
    String cb="";
    /**
     * Set by insertImages to rootFolderName/<subfolder>; compressed images and GIF copies are
     * written here.
     */
    String imagePath;
    String recordUpimeCb;
    /**
     * Kept after insertImages returns so the TAKE_PHOTO_SUCCESS case can read the callback id at
     * index 2.
     */
    JSONArray insertImageJson;
    boolean needPause = false;

    Context mContext;
    PictureProcess mPictureProcess;
    BroadcastReceiver recv;
    /**
     * Created and shown by finishEditor, and dismissed when FINISH_EDITOR is handled.
     */
    private LoadingDialog loadingDialog;
    /**
     * Builds the view and wires everything once per view. mContext is assigned first because the
     * receiver, the permission checks and the web view setup all use it. The handler is created
     * before initReceiver so that broadcasts always have a target.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.less_fragment_new_layout, container, false);
        mContext = getActivity();
        // PictureProcess is bound to this fragment; onActivityResult forwards camera and gallery
        // results back into it.
        mPictureProcess = new PictureProcess(this);
        mPictureProcess.setOrientation(Configuration.ORIENTATION_PORTRAIT);
        handler = new WeakHandler(this);
        getKeyBoardHeight();
        initReceiver();
        requestPermissions();
        initWebView(view);
        return view;
    }

    public void initWebView(final View view){
        // userType is "t" when the app user is a teacher and "s" otherwise.
        final String type = appLike.isTeacher() ? "t" : "s";
        // The page receives its session and its server hosts as query parameters; rhost is the
        // same server with static/yxt/ appended.
        final String  url = "file:///android_asset/new_zy.html?appType=mycourse"
                + "&token=" + appLike.getEncodeToken()
                + "&userid=" + appLike.getBriretixUserId()
                + "&userType=" + type
                +"&dhost=" + BriretixProp.getThrift_server()
                +"&rhost=" + BriretixProp.getThrift_server() + "static/yxt/"
                +"&androidVersion="+BriretixProp.getApp_ver();

        // Attaching the view, configuring it and loading the URL all happen in onCompleted, not
        // here; init is called at the end of this method.
        webView = new WebViewWrapper();
        webView.setListener(new WebViewWrapper.Listener() {
            @Override
            public void onCompleted() {
                super.onCompleted();
                ((RelativeLayout) view.findViewById(R.id.less_layout_new)).addView(webView.getWebView(),ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                webView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); // debug builds only
                webView.setJavaScriptEnabled(true);
                webView.setProperty();
                webView.loadUrl(url);
                // The same object is registered under both names, so the page can reach every
                // @JavascriptInterface method through either one.
                webView.addJavascriptInterface(LessFragmentNew.this,"upimeNative_");
                webView.addJavascriptInterface(LessFragmentNew.this,"p403");
            }

            @Override
            public void onPageFinished() {
                super.onPageFinished();

            }
        });
        webView.init(getActivity());
    }

    /**
     * Tells the page it is in the foreground. A fragment hidden by show/hide still resumes, so it
     * only becomes Main's listener when it is visible.
     */
    @Override
    public void onResume() {
        webView.evaluateJavascript(
                "window.applicationEnterForeground();",null);
        if (isVisible())
            Main.myListener=this;
        super.onResume();
    }

    @Override
    public void onPause() {
        // Cleared before pausing so Main stops forwarding events to a paused fragment.
        Main.myListener=null;
        super.onPause();
        webView.evaluateJavascript(
                "window.applicationEnterBackground();",null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Keeps Main.myListener pointing at this fragment only while it is shown.
        Main.myListener = hidden ? null : this;
    }

    /**
     * Only type 5 does anything. The file id is URL-encoded as UTF-8 and passed under P403_list.
     * If encoding fails, a null extra is passed instead. The String overload further down reads
     * the same pair from a JSON array.
     */
    @JavascriptInterface
    public void upimeBridge_player(int type, String fileId) {
        if (type == 5) {
            Intent intent = new Intent();
            String file = null;
            try {
                file = URLEncoder.encode(fileId, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            intent.putExtra("P403_list", file);
            WebWrapper.startP403Player(mContext, intent);
        }
    }

    /**
     * Reads the first element of the array and copies myid, groupIds, mediaType, endTime (renamed
     * to ret) and the teacher's loginName, name and avatarUrl into a new JSON object. That object
     * is URL-encoded as clsinfo in a liveclassroom URL, which is then opened in upimeActivity. A
     * missing field throws; the exception is caught and nothing is launched.
     */
    @JavascriptInterface
    public void upimeBridge_launch(String data) {
        Log.e("内容",data);
        try {
            JSONArray array = new JSONArray(data);
            JSONObject jsonObject =(JSONObject)array.get(0);
            int myid = jsonObject.getInt("myid");
            JSONArray groupIds = jsonObject.getJSONArray("groupIds");
            JSONObject teacherObj = jsonObject.getJSONObject("teacherObj");
            String loginName = teacherObj.getString("loginName");
            String name = teacherObj.getString("name");
            String avatarUrl = teacherObj.getString("avatarUrl");
            int mediaType = jsonObject.getInt("mediaType");
            long ret = jsonObject.getLong("endTime");
            JSONObject json = new JSONObject();
            json.put("myid",myid);
            json.put("groupIds",groupIds);
            json.put("mediaType",mediaType);
            json.put("ret",ret);

            JSONObject teacherJson = new JSONObject();
            teacherJson.put("loginName",loginName);
            teacherJson.put("name",name);
            teacherJson.put("avatarUrl",avatarUrl);

            json.put("teacherObj",teacherJson);
            String jsonstring =json.toString();
            jsonstring= URLEncoder.encode(jsonstring, "utf-8");
            String url = BriretixProp.getThrift_server() + "static/yxt/"
                    + "?appType=liveclassroom"
                    + "&token=" + appLike.getEncodeToken()
                    + "&clsinfo=" + jsonstring
                    + "&userid=" + appLike.getBriretixUserId();
            Intent intent = new Intent();
            intent.putExtra("liveclassUrl",url);
            intent.setClass(getActivity(), upimeActivity.class);
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The argument is ignored; the fragment only broadcasts the action so other components can
     * react.
     */
    @JavascriptInterface
    public void tokenError(String jsonArray) {
        mContext.sendBroadcast(new Intent("token error no tip"));
    }

    /**
     * A true first element hides the main navigation and marks the page fullscreen; any other
     * value shows the navigation again.
     */
    @JavascriptInterface
    public void requireFullscreen(String result){
        try {
            JSONArray array = new JSONArray(result);
            if ((Boolean)array.get(0)){
                inmain=false;
                getActivity().sendBroadcast(new Intent("main na hide"));
            }
            else{
                inmain=true;
                getActivity().sendBroadcast(new Intent("main na show"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The page is always notified of the back press. The press is reported as consumed only in
     * fullscreen mode, so the page can leave that mode before the activity handles back.
     */
    @Override
    public boolean onBackPressed() {
        if (webView!=null)
            webView.evaluateJavascript(
                "window.nativeBack();",null);
        if (!inmain)
            return true;
        return false;
    }

    /**
     * Only the system-core web view gets the real keyboard height, converted from pixels to dip;
     * every other case, and every hide, reports 0. webView is assigned later in onCreateView,
     * before these callbacks can fire.
     */
    private void getKeyBoardHeight() {
        SoftKeyBoardListener.setListener(getActivity(), new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                if (webView.isSystemCore){
                    webView.evaluateJavascript("window.keyboardHeightDidChanged("+CmdsUtils.px2dip(mContext, height)+");",null);
                }else {
                    webView.evaluateJavascript("window.keyboardHeightDidChanged(0);",null);
                }
            }

            @Override
            public void keyBoardHide(int height) {
                webView.evaluateJavascript("window.keyboardHeightDidChanged(0);",null);
            }
        });
    }


    /**
     * Submission success and failure both become FINISH_EDITOR, so the page receives the raw
     * punch_clock_request text either way. A recorder result goes through parseUpimeData first.
     */
    public void initReceiver() {
        recv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("action show news ZY".equals(action)) {
                    //更新作业
                    webView.evaluateJavascript("window.updateZY();", null);
                } else if ("punch_clock_upime".equals(action)) {
                    //接收打卡
                    String dataString = intent.getStringExtra("punch_clock_data");
                    parseUpimeData(dataString);
                } else if ("punch_clock_request_success".equals(action) || "punch_clock_request_fail".equals(action)) {
                    //打卡返回数据
                    Message message = new Message();
                    message.what = FINISH_EDITOR;
                    message.obj = intent.getStringExtra("punch_clock_request");
                    handler.sendMessage(message);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action show news ZY");
        intentFilter.addAction("punch_clock_upime");
        intentFilter.addAction("punch_clock_request_success");
        intentFilter.addAction("punch_clock_request_fail");
        // Registered with BaseActivity.PRIVATE_BROADCAST as the required permission, so only
        // senders holding it are delivered. onDestroyView unregisters it.
        mContext.registerReceiver(recv, intentFilter, BaseActivity.PRIVATE_BROADCAST, null);
    }

    /**
     * If either permission is missing, both are requested together under request code 12333. The
     * result is not read in this fragment.
     */
    public void requestPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        int recordPermission=ContextCompat.checkSelfPermission(mContext,Manifest.permission.RECORD_AUDIO);

        if (cameraPermission != PackageManager.PERMISSION_GRANTED||recordPermission!=PackageManager.PERMISSION_GRANTED) {
            //申请相机和录音权限
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO}, 12333);
        }
    }

    /**
     * Data is [folderNames, callbackId]. The first name becomes the root, and every name,
     * including the first, is then created as a subfolder of that root. For example, ["abc","img"]
     * creates files/abc, files/abc/abc and files/abc/img. The page is then called back with the
     * root path. If parsing fails or the list is empty, the previous cb and rootFolderName are
     * sent back.
     */
    @JavascriptInterface
    public void startEditor(String data){
        try {
            JSONArray jsonArray = new JSONArray(data);
            cb = (String) jsonArray.get(1);
            JSONArray array = (JSONArray) jsonArray.get(0);
            for (int i=0;i<array.length();i++){
                if (i==0){
                    rootFolderName = mContext.getFilesDir().getAbsolutePath() + "/" + array.get(0).toString();
                    File f = new File(rootFolderName);
                    f.mkdirs();
                }
                String path = rootFolderName + "/" + array.get(i);
                File file = new File(path);
                file.mkdirs();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:window.__record_callback(\"" + cb + "\",\"" + rootFolderName + "\");",null);

            }
        });

    }

    /**
     * Data is [source, subfolder, callbackId, maxCount]. The camera path clips and allows one
     * picture. The gallery path reads maxCount from index 3 and does not clip. Results arrive in
     * mPicturePickListener once onActivityResult forwards them.
     */
    @JavascriptInterface
    public void insertImages(String data){
        try {
            insertImageJson = new JSONArray(data);
            imagePath = rootFolderName + "/" + insertImageJson.get(1).toString();

            if (insertImageJson.get(0).toString().equals(CAMERA)){   //拍照
                mPictureProcess.setPictureFrom(PictureFrom.CAMERA);
                mPictureProcess.setClip(true);
                mPictureProcess.setMaxPictureCount(1);  //拍照只能选一张
                mPictureProcess.execute(mPicturePickListener);
            } else {  //选择图片
                mPictureProcess.setPictureFrom(PictureFrom.GALLERY);
                mPictureProcess.setClip(false);
                mPictureProcess.setMaxPictureCount((int) insertImageJson.get(3));
                mPictureProcess.execute(mPicturePickListener);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only a path that resolves inside the app's files directory. Parse errors, I/O errors
     * and a false result from delete are not reported to the page.
     */
    @JavascriptInterface
    public void deleteFile(String data){
        try {
            JSONArray array = new JSONArray(data);
            File file = new File(array.get(0).toString());
            if (isInsideFilesDir(file)) {
                file.delete();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before the comparison. The separator is appended
     * so that the files directory itself and a sibling such as files2/a do not match the base
     * .../files/.
     */
    private boolean isInsideFilesDir(File file) throws IOException {
        String base = mContext.getFilesDir().getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    /**
     * A recording is created under a random name in rootFolderName. The page gets 0 through
     * START_RECORD_SUCC, or 1 through START_RECORD_FAIL if parsing, file creation or start throws.
     */
    @JavascriptInterface
    public void startRecord(String data) {
        try {
            JSONArray array = new JSONArray(data);
            startRecordCb ="\"" + array.get(1).toString() + "\"";
            mp3Name = CmdsUtils.getRandomId() + ".mp3";
            mp3Recorder = new MP3Recorder(new File(rootFolderName + "/" + mp3Name));
            mp3Recorder.start();
            handler.sendEmptyMessage(START_RECORD_SUCC);
        } catch (Exception e) {
            handler.sendEmptyMessage(START_RECORD_FAIL);
            e.printStackTrace();
        }
    }

    /**
     * Only the callback id and the path of the last startRecord file are captured here; the
     * recorder itself is stopped on the main thread in the handler.
     */
    @JavascriptInterface
    public void finishRecord(String data) {
        Message message = new Message();
        try {
            JSONArray array = new JSONArray(data);
            stopRecordCb = array.get(1).toString();
            message.obj = rootFolderName + "/" + mp3Name;
            message.what = STOP_RECORD;
            handler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Data is [taskId, infoText, index, callbackId]. The loading dialog is posted to the main
     * thread. infoText goes into info.plist, and index is submitted as the score. The page's
     * answer comes later as FINISH_EDITOR, either from the broadcast or from punchClock's catch.
     */
    @JavascriptInterface
    public void finishEditor(String data) {
        handler.post(new Runnable() { // the page calls this on its bridge thread
            @Override
            public void run() {
                loadingDialog = progressDialog.getMyDialog(mContext, R.string.punch_clocking, true);
                loadingDialog.show();
            }
        });
        try {
            JSONArray json = new JSONArray(data);
            String taskid = json.get(0).toString();
            Log.e("内容",taskid);
            finishEditorCb = (String) json.get(3);
            File file = writeCmds((String) json.get(1));
            String index = json.get(2).toString();
            punchClock(taskid, file, index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Data is [type, fileId]. Unlike the two-argument overload, the id is passed unencoded under
     * P403_COMMON_FILE_ID, and only type 5 opens the player.
     */
    @JavascriptInterface
    public void upimeBridge_player(String data) {
        try {
            JSONArray array = new JSONArray(data);
            int type = (int) array.get(0);
            String fileId = array.get(1).toString();
            if (type == 5) {
                Intent intent = new Intent();
                intent.putExtra("P403_COMMON_FILE_ID", fileId);
                WebWrapper.startP403Player(mContext, intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the callback id is stored now. The recorder's result comes back through the
     * punch_clock_upime broadcast, then parseUpimeData, and is finally handled as PUNCH_CLOCK.
     */
    @JavascriptInterface
    public void upimeRecorder(String data) {
        try {
            JSONArray array = new JSONArray(data);
            recordUpimeCb = array.opt(0).toString();
            Intent intent = new Intent();
            intent.putExtra("assignUpime", true);
            intent.putExtra("punch_clock", true);
            WebWrapper.startP403Record(mContext, intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty text returns null without touching the disk. Otherwise rootFolderName/info.plist is
     * overwritten with the text in the default charset, and the File is returned whether or not
     * the write threw.
     */
    private File writeCmds(String data) {
        if (data.equals("")) {
            return null;
        }
        File cmds = new File(rootFolderName + "/info.plist");
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(cmds);
            outputStream.write(data.getBytes());
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOStream.closeStream(outputStream);
        }
        return cmds;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPictureProcess.onProcessResult(requestCode, resultCode, data);
    }

    //提交打卡数据，结果通过广播返回
    private void punchClock(String taskId, File info, String score) {
        // A successful call reports nothing here; the outcome arrives as a
        // punch_clock_request_success or punch_clock_request_fail broadcast.
        try {
            DataService.getService().punch_clock_request(appLike.getToken(), taskId, info, score);
        } catch (Exception e) {
            handler.obtainMessage(FINISH_EDITOR, "{\"code\":-1}").sendToTarget(); // as a failed answer
        }
    }

    /**
     * A missing code counts as -1. Only code 0 forwards the obj member to the page as JSON text;
     * any other code shows a network error toast.
     */
    public void parseUpimeData(String object) {
        try {
            JSONObject jsonObject = new JSONObject(object);
            int code = jsonObject.optInt("code", -1);
            if (code == 0) {
                JSONObject data = jsonObject.optJSONObject("obj");
                Message message = new Message();
                message.what = PUNCH_CLOCK;
                message.obj = data.toString();
                handler.sendMessage(message);
            } else {
                ToastUtil.showNetErrorShort(mContext);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Holds the fragment weakly and drops messages once it is collected. Messages are handled on
     * the thread that created the handler, which is the main thread in onCreateView.
     */
    private class WeakHandler extends Handler {
        WeakReference<LessFragmentNew> weakReference;

        public WeakHandler(LessFragmentNew fragment) {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LessFragmentNew fragment = weakReference.get();
            if (fragment == null) {
                return;
            }
            String obj = "";
            switch (msg.what) {
                case START_RECORD_SUCC:
                    //开始录音是否成功的
                    webView.evaluateJavascript("javascript:__record_callback(" + startRecordCb + ",0);", null);
                    break;
                case START_RECORD_FAIL:
                    //开始录音是否成功的
                    webView.evaluateJavascript("javascript:__record_callback(" + startRecordCb + ",1);", null);
                    break;
                case STOP_RECORD:
                    // The recorder is stopped before the page learns the file path, so the file is
                    // finished when the page receives it.
                    mp3Recorder.stop();
                    obj = (String) msg.obj;
                    webView.evaluateJavascript("javascript:window.__record_callback(\"" + stopRecordCb + "\",\"" + obj + "\");", null);
                    break;
                // The callback is called as (id, paths, sizes). sizes comes from the shared static
                // CompressImageUtil.list_size, joined as a JSON array; for example, two entries a
                // and b give [a,b]. Nothing is sent unless insertImageJson has at least three
                // elements.
                case TAKE_PHOTO_SUCCESS:
                    obj = (String) msg.obj;
                    try {
                        if (insertImageJson != null && insertImageJson.length()>2) {
                            String imgCb = insertImageJson.get(2).toString();
                            int size = CompressImageUtil.list_size.size();
                            StringBuilder builder = new StringBuilder();
                            builder.append("[");
                            for (int i = 0; i < size; i++) {
                                builder.append(CompressImageUtil.list_size.get(i));
                                if (i != size - 1)
                                    builder.append(",");
                            }
                            builder.append("]");
                            webView.evaluateJavascript("javascript:window.__record_callback(\"" + imgCb + "\"," + obj + "," + builder.toString() + ");", null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case FINISH_EDITOR:
                    obj = (String) msg.obj;
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // obj is inserted unquoted, so it has to be JSON text such as the {"code":-1}
                    // produced by punchClock.
                    webView.evaluateJavascript("javascript:window.__record_callback(\"" + finishEditorCb + "\"," + obj + ");", null);
                    break;
                case PUNCH_CLOCK:
                    obj = (String) msg.obj;
                    webView.evaluateJavascript("javascript:window.__record_callback(\"" + recordUpimeCb + "\"," + obj + ");", null);
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration from initReceiver; each created view registers and unregisters
        // exactly once.
        super.onDestroyView();
        mContext.unregisterReceiver(recv);
    }

    /**
     * The branch is chosen by the first path alone. A single .temp path is a camera shot and is
     * compressed. A first path that is not a GIF sends the whole list to compression. Otherwise
     * only GIF entries are copied unchanged into imagePath under random names. For example,
     * [a.gif, b.jpg] yields only the copied GIF.
     */
    OnPicturePickListener mPicturePickListener = new OnPicturePickListener() {
        @Override
        public void onSuccess(List<String> list) {
            if (list.size() == 1 && list.get(0).endsWith(".temp")) { //处理拍照的图片
                CompressImageUtil compressImageUtil = new CompressImageUtil();
                compressImageUtil.compressImage(mContext, imagePath, list, true, new CompressImageUtil.CompressCallBack() {
                    @Override
                    public void success(String imageAdress) {
                        Message message = new Message();
                        message.what = TAKE_PHOTO_SUCCESS;
                        message.obj = "[" + imageAdress + "]";
                        handler.sendMessage(message);
                    }
                });
            }else if(!list.get(0).endsWith(".gif")&&!list.get(0).endsWith(".GIF")){  //处理非gif图片
                CompressImageUtil compressImageUtil = new CompressImageUtil();
                compressImageUtil.compressImage(mContext, imagePath, list, true, new CompressImageUtil.CompressCallBack() {
                    @Override
                    public void success(String imageAdress) {
                        Message message = new Message();
                        message.what = TAKE_PHOTO_SUCCESS;
                        message.obj = "[" + imageAdress + "]";
                        handler.sendMessage(message);
                    }
                });
            }else{  //处理gif
                List<String> templist = new ArrayList<String>();
                for(String str : list){
                    if(str.endsWith(".gif")||str.endsWith(".GIF")){
                        templist.add(str);
                    }
                }
                // This branch is only reached when the first path ends in .gif or .GIF, so the
                // list here holds at least one entry.
                if(templist.size()!=0) {
                    gifPath = new StringBuilder();
                    for(int i=0;i<templist.size();i++){
                        String gifAbPath = imagePath+"/"+CmdsUtils.getRandomId()+".gif";
                        File oldFile = new File(templist.get(i));
                        // A missing source is created empty; copying it leaves the target empty,
                        // so copyFile returns "" and the page gets an empty string for that entry.
                        if(!oldFile.exists()){
                            try {
                                oldFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        File newFile = new File(gifAbPath);
                        if(!newFile.exists()){
                            try {
                                newFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Entries are separated by commas with none after the last, so wrapping in
                        // brackets gives a valid array such as ["p1","p2"].
                        if (i != templist.size() - 1) {
                            gifPath.append("\"" + copyFile(oldFile,newFile ) + "\",");
                        } else {
                            gifPath.append("\"" + copyFile(oldFile,newFile ) + "\"");
                        }
                    }
                }
                Message message = new Message();
                message.what = TAKE_PHOTO_SUCCESS;
                message.obj = "[" + gifPath.toString() + "]";
                handler.sendMessage(message);
            }
        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            // Only a failure to open the camera is shown to the user, as a toast on the UI thread;
            // other errors are just logged.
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
     * Data is [base64Image, fileName, callbackId]; fewer than three elements does nothing. The
     * page gets true or false from saveToGallery. If the storage permission check fails, no
     * callback is sent.
     */
    @JavascriptInterface
    public void savePhotoToAlbum(final String data) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    if (jsonArray.length() > 2) {
                        String base64Data = jsonArray.getString(0);
                        String fileName = jsonArray.getString(1);
                        String callback = jsonArray.getString(2);
                        if (Permission.checkAndRequestExternalStorage(getActivity())) {
                            Bitmap bitmap = base64ToBitmap(base64Data);
                            boolean result = Image.saveToGallery(mContext, bitmap, fileName);
                            if (result) {  //保存到本地成功
                                webView.evaluateJavascript(String.format("window.__record_callback('%s',true);", callback), null);
                            } else {  //保存到本地失败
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

    /**
     * base64转为bitmap
     *
     * @param base64Data
     * @return
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null when the bytes are not a decodable image.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 复制单个文件
     * @param oldFile 原文件
     * @param newFile 目标文件
     * @return 目标文件非空时返回其绝对路径，否则返回空字符串
     */
    public static String copyFile(File oldFile, File newFile) {
        // Copies in 1024-byte chunks until read returns no more data. The return inside the
        // finally always decides the result and discards any exception thrown earlier. For
        // example, a 3000-byte file is read as 1024, 1024 and 952 bytes, and its path is returned;
        // an empty or unreadable source returns "".
        InputStream inStream = null;
        OutputStream fs = null;
        int byteread = 0; // 读取的字节数
        try {
            inStream = new FileInputStream(oldFile); // 读入原文件
            fs = new FileOutputStream(newFile);
            byte[] buffer = new byte[1024];
            while ((byteread = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, byteread);
            }
        } catch (Exception e) {
            return newFile.length() != 0 ? newFile.getAbsolutePath() : "";
        }finally {
            try {
                inStream.close();
                fs.close();
            } catch (Exception e) {
                return newFile.length() != 0 ? newFile.getAbsolutePath() : "";
            }finally {
                return newFile.length() != 0 ? newFile.getAbsolutePath() : "";
            }
        }
    }


}
