/*
 * Plays a lesson in a WebView whose address is built from intent extras. It also exposes a
 * JavaScript bridge named p403 so the page can close the screen, read user info, copy and read
 * local files and report playback progress. onCreate builds the address; the wrapper's onCompleted
 * callback then attaches and loads the WebView, and onPageFinished shows the reply and quote
 * buttons. A button click stores recordtype and, unless mode is 1, first asks the data service
 * whether the question's group is valid before replyOrQuote acts. The screen is held bright
 * between onResume and onPause, and onDestroy blanks the page and, when tongji is set, reports
 * viewing time.
 */
package com.briretix.student.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.briretix.student.lib.R;
import com.briretix.student.lib.model.QAListEntity;
import com.briretix.student.lib.model.TStudent;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.view.WebViewWrapper;
import com.briretix.student.lib.view.alertDialog;
import com.briretix.util.IOStream;
import com.briretix.util.BriretixProp;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings({"NonConstantResourceId", "SpellCheckingInspection"})
public class p403player_n extends BaseActivity implements View.OnClickListener {

    // Intent extra keys read by onCreate, initReply, reply and quote, and written by callers such
    // as qaDetail; P403_LAST_PROGRESS is read as an int defaulting to 0.
    public static final String P403_LAST_PROGRESS = "P403_last_progress";
    public final static String P403_URL = "p403url";
    public final static String P403_COMMON_FILE_ID = "P403_COMMON_FILE_ID";
    public final static String P403_COMMON_FILE_DIRID = "P403_COMMON_FILE_DIRID";
    public final static String P403_LIST = "P403_list";// 需要播放的列表
    public final static String P403_TITLE = "p403title";
    public final static String P403_TJ = "tongji";
    public final static String P403_TYPE = "p403type";
    /**
     * 从列表过来的
     */
    public static final String EXTRA_QA = "extra_qa";
    Logger logger = Logger.getLogger(p403player_n.class);
    Button reply;
    Button quote;

    WebViewWrapper webView;

    // Holds the creation time in milliseconds from onCreate until onDestroy turns it into elapsed
    // time.
    long duration = 0;

    // Comes from the "mode" extra; 1 skips the group check, forces the mode-1 reply label and
    // sends reply to the record screen for a result.
    int mode = 0;
    // answered and replied are copied from extras in onCreate; they choose the mode-1 reply label
    // and are forwarded to the record screen.
    boolean answered = false;
    boolean replied = false;
    boolean destroy = false;
    String url = "";

    @Override
    protected void onDestroy() {
        //先把webview移除出来，然后再销毁
        ((LinearLayout) findViewById(R.id.activity_main)).removeAllViews();
        logger.debug("destory");
        // Replaces the loaded page with an empty one once the view has been detached from the
        // layout.
        webView.loadUrl("about:blank");

        if (getIntent().getBooleanExtra(P403_TJ, false)) {
            // Only when the caller set tongji to true: elapsed = now minus creation time, e.g.
            // created at 1,000 ms and destroyed at 61,000 ms gives 60,000, sent as the event value
            // with the school name plus _watch as label.
            duration = System.currentTimeMillis() - duration;
            Map<String, String> m = new HashMap<String, String>();
            //school_watch
            m.put("label", ((TStudent) appLike.getUserInfo()).getSchool() + "_watch");
            MobclickAgent.onEventValue(this, "assignment_s", m, (int) (duration));
        }
        super.onDestroy();
        destroy = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from a screen this player started (the record screen opened by reply in mode
        // 1) is handed straight back to this player's caller, and the player closes.
        setResult(resultCode, data);
        finish();
    }

    /**
     * 1 回复，2 引用，-1 无
     */
    int recordtype = -1;

    private void replyOrQuote() {
        if (recordtype == 1) {
            reply();
        } else if (recordtype == 2) {
            quote();
        }
        recordtype = -1;
    }

    private void checkGroupExists() {
        // Mode 1 acts at once; otherwise the EXTRA_QA entity is needed, and without it a click
        // does nothing. The service callback is moved onto the UI thread before it shows dialogs
        // or starts screens.
        if(mode == 1){
            replyOrQuote();
            return;
        }
        QAListEntity q = (QAListEntity) getIntent().getSerializableExtra(EXTRA_QA);
        if (q != null) {
            DataService.getService().isStudentInGroupWhenGroupIsValid(appLike.getToken()
                    , q.getThread().getStudentId()
                    , q.getThread().getGroupId(), new DataService.StudentInGroupWhenGroupIsValidCallback() {
                        @Override
                        public void inGroupOrGroupExits(final boolean inGroup, final boolean groupExists) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Acts only when the group exists and the student is in it; a
                                    // missing group takes precedence over membership when choosing
                                    // the message.
                                    if (groupExists && inGroup) {
                                        replyOrQuote();
                                    } else {
                                        if (!groupExists) {
                                            new alertDialog(p403player_n.this, R.string.dialog_default_title, R.string.dialog_group_expire, R.string.ok).show();
                                        } else {
                                            new alertDialog(p403player_n.this, R.string.dialog_default_title, R.string.dialog_group_student_not_exists, R.string.ok).show();
                                        }
                                    }
                                }
                            });
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.finish) {
            finish();
        } else if (id == R.id.quote) {
            recordtype = 2;
            checkGroupExists();
        } else if (id == R.id.reply) {
            recordtype = 1;
            checkGroupExists();
        }
    }

    /**
     * 去回复疑问文件
     */
    private void reply() {

        // Forwards title, question entity and file id. Mode 1 starts the record screen for a
        // result with request code 0 and blanks this page, so onActivityResult later closes this
        // screen; any other mode starts it plainly and finishes at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                String title = getIntent().getStringExtra(P403_TITLE);
                data.putExtra(P403_TITLE, title);
                data.putExtra(EXTRA_QA, getIntent().getSerializableExtra(EXTRA_QA));
                data.putExtra("fileId", getIntent().getStringExtra(P403_COMMON_FILE_ID));
                if (mode == 1) {
                    data.putExtra("mode", 1);
                    data.putExtra("answered", answered);
                    data.putExtra("replied", replied);
                    WebWrapper.startP403RecordForResult(mContext, data, 0);
                    webView.loadUrl("about:blank");
                } else {
                    data.putExtra("answered", answered);
                    WebWrapper.startP403Record(mContext, data);
                    finish();
                }
            }
        });

    }

    /**
     * 去网摘记录
     */
    private void quote() {
        // The question goes under the key qa rather than EXTRA_QA, and the player closes once the
        // collection screen is started.
        Intent r = new Intent(mContext, QuoteCollectionAcvity.class);
        r.putExtra(P403_TITLE, getIntent().getStringExtra(P403_TITLE));
        r.putExtra("qa", getIntent().getSerializableExtra(EXTRA_QA));
        mContext.startActivity(r);
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        logger.debug("create");
        // Start time for the tongji duration computed in onDestroy.
        duration = System.currentTimeMillis();
        // Window feature and flags are set before super.onCreate and setContentView, since
        // requestWindowFeature must precede adding content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p403player_n);

        reply = findViewById(R.id.reply);
        quote = findViewById(R.id.quote);
        findViewById(R.id.finish).setOnClickListener(this);

        //传递过来的 文件ID 就是此微课的ID
        if (!TextUtils.isEmpty(getIntent().getStringExtra(P403_URL))) {
            // P403_URL takes precedence over P403_COMMON_FILE_ID, which takes precedence over
            // P403_LIST; each uses the same player base and encoded token. Only the common-file
            // branch adds dirId and lastProgress, e.g. fileId abc, dirId d1 and no progress extra
            // give ...&fileId=abc&dirId=d1&lastProgress=0.
            url = BriretixProp.getNPlayUrl() + "?withoutC=1&appType=player&noUser=1&token=" + appLike.getEncodeToken() + "&"
                    + "fileId=" + getIntent().getStringExtra(P403_URL);
        } else if (!TextUtils.isEmpty(getIntent().getStringExtra(P403_COMMON_FILE_ID))) {
            url = BriretixProp.getNPlayUrl() + "?withoutC=1&appType=player&noUser=1&token=" + appLike.getEncodeToken() + "&"
                    + "fileId=" + getIntent().getStringExtra(P403_COMMON_FILE_ID);
            if (!TextUtils.isEmpty(getIntent().getStringExtra(P403_COMMON_FILE_DIRID))) {

                url = url + "&dirId=" + getIntent().getStringExtra(P403_COMMON_FILE_DIRID);

            }
            url = url + "&lastProgress=" + getIntent().getIntExtra(P403_LAST_PROGRESS, 0);
        } else if (!TextUtils.isEmpty(getIntent().getStringExtra(P403_LIST))) {
            url += BriretixProp.getNPlayUrl() + "?withoutC=1&appType=player&noUser=1&token=" + appLike.getEncodeToken() + "&"
                    + "list=" + getIntent().getStringExtra(P403_LIST);
        }
        // Appended whichever branch ran.
        url = url + "&androidVersion=" + BriretixProp.getApp_ver();
        logger.debug(url);
        webView = new WebViewWrapper();
        // init is given this listener; the WebView is added to the layout, configured and loaded
        // only when onCompleted fires, so url must already be set by then.
        webView.setListener(new WebViewWrapper.Listener() {
            @Override
            public void onCompleted() {
                ((LinearLayout) findViewById(R.id.activity_main)).addView(webView.getWebView(), RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                webView.setProperty();
                webView.setJavaScriptEnabled(true);
                webView.loadUrl(url);
                // Exposes this activity's @JavascriptInterface methods to the page under the name
                // p403.
                webView.addJavascriptInterface(p403player_n.this, "p403");

            }

            @Override
            public void onPageFinished() {

                // The buttons are wired only after the page has finished loading.
                initReply();
            }
        });
        webView.init(this);
        mode = getIntent().getIntExtra("mode", 0);
        answered = getIntent().getBooleanExtra("answered", false);
        replied = getIntent().getBooleanExtra("replied", false);
    }

    /**
     * 初始化回复按钮
     */
    private void initReply() {
        //老师和学生都可以在首页点击进入 来回复 除此外，都隐藏
        if (getIntent().getSerializableExtra(EXTRA_QA) != null) {
            reply.setOnClickListener(this);
            quote.setOnClickListener(this);
            findViewById(R.id.ll_bt).setVisibility(View.VISIBLE);

            //非老师，重新设置reply文字为追问，隐藏引用
            if (!appLike.isTeacher()) {
                reply.setText(R.string.zhuiwen);
                quote.setVisibility(View.GONE);
            }

        }
        if (mode == 1) {
            reply.setOnClickListener(this);
            // Mode 1 overrides any label set above. Teacher or student picks the family. For a
            // student, replied and answered together choose the text: answered true with replied
            // false gives replya, and both true gives replyad. For a teacher, replied gives
            // replytd whatever answered is.
            reply.setText(appLike.isTeacher() ? (answered ? (replied ? R.string.replytd : R.string.replyta) : (replied ? R.string.replytd : R.string.replyt)) : (answered ? (replied ? R.string.replyad : R.string.replya) : (replied ? R.string.replyd : R.string.reply)));
            quote.setVisibility(View.GONE);
            findViewById(R.id.ll_bt).setVisibility(View.VISIBLE);
        }
    }

    private PowerManager pManager;
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onResume() {
        super.onResume();

        pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new wake lock is created and acquired on every resume and released in onPause;
        // ON_AFTER_RELEASE keeps the screen lit briefly after release.
        mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, "briretix");

        mWakeLock.acquire();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Asks the page to pause through its window.setUpimePause function; the result is ignored.
        webView.evaluateJavascript("window.setUpimePause()", null);
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    @JavascriptInterface
    public void close() {
        finish();
    }

    @JavascriptInterface
    public String getInfo() {
        // Joins login name, app version and OEM as name@version/oem.
        return appLike.getUserLoginName() + "@" + BriretixProp.getApp_ver() + "/" + BriretixProp.getOem();
    }

    @JavascriptInterface
    public String renameilbc(String src) {
        // Copies the file at src in 2048-byte chunks into the app's external music directory as
        // mainAudio.mp3, overwriting any earlier copy, and returns that path.
        String dest = getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath() + "/" + "mainAudio.mp3";
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[2048];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Closing inside the try lets a failed close reach the catch and return an empty
            // string; the finally covers exits before this point.
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return ""; // not copied: the page gets no path, as readFile gives no text
        } finally {
            IOStream.closeStream(in);
            IOStream.closeStream(out);
        }
        return dest;
    }

    /**
     * 读取文件
     */
    @JavascriptInterface
    public String readFile(String path) {
        // Each line is prefixed with a newline and the leading one is cut at the end, so lines are
        // joined by \n with none trailing: lines a and b build "\na\nb" and return "a\nb". On a
        // read error whatever was read so far is returned, and an unopenable file gives an empty
        // string.
        StringBuffer s = new StringBuffer();
        FileReader fileReader = null;
        BufferedReader reader = null;
        try {
            fileReader = new FileReader(path);
            reader = new BufferedReader(fileReader);
            String line = "";
            while ((line = reader.readLine()) != null) {
                s.append("\n");
                s.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOStream.closeStream(fileReader);
            IOStream.closeStream(reader);
        }
        String sr = s.toString();
        if (sr.length() > 0) {
            return sr.substring(1);
        } else {
            return sr;
        }
    }

    @JavascriptInterface
    public void updatePlayerProgress(String s) {
        try {
            // Needs at least two '[' and takes the text after the second up to the next ']':
            // "x[y[42]z" splits into x, y and 42]z, giving 42. Fewer brackets throw an index error
            // that the empty catch swallows, and a third part of just "]" splits into no elements
            // and is skipped.
            String[] parts = s.split("\\[");
            String[] progress = parts[2].split("\\]");
            if (progress.length > 0) {
                // Sends the progress text with action refresh_progr for any listening receiver.
                sendBroadcast(new Intent("refresh_progr").putExtra("progress", progress[0]));
                Log.d("zh", "returnProgress_" + progress[0]);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public String getName() {
        return "微课播放";
    }

}
