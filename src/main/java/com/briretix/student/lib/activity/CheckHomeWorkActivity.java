/*
 * Lets a teacher review a downloaded homework folder, add voice comments and send it back.
 * onCreate walks the folder named in the intent, shows images inline and mp3 files as clickable
 * audio rows, and listens for the submit result broadcasts. Each recording is written straight
 * into the same folder and gets its own row. Submit zips the whole folder into the cache directory
 * and hands the zip to DataService. At most one MediaPlayer and one recorder are active at a time,
 * and onPause stops both. A successful submit forwards the server's obj to ZyFragmentNew and then
 * finishes.
 */
package com.briretix.student.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briretix.student.lib.R;
import com.briretix.student.lib.fragment.ZyFragmentNew;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.CmdsUtils;
import com.briretix.student.lib.util.ToastUtil;
import com.briretix.student.lib.view.AudioImageView;
import com.briretix.util.ZIP;
import com.czt.mp3recorder.MP3Recorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 批注作业（老师）：显示下载到 PLIST_PATH 的图片和语音，录语音批注，打包提交。
 */
public class CheckHomeWorkActivity extends BaseActivity implements View.OnClickListener {
    Logger logger = Logger.getLogger(CheckHomeWorkActivity.class);
    /**
     * The directory holding the homework files; new recordings are added to it, and the whole
     * directory is zipped on submit.
     */
    String folder;
    String zyId;
    LinearLayout content;
    Button recordBtn;
    Button submitBtn;
    MP3Recorder mp3Recorder;
    File recordingFile;
    /**
     * True between startRecord and stopRecord; it decides what the record button does and whether
     * submit or onPause must stop a recording first.
     */
    boolean recording = false;
    MediaPlayer player;
    /**
     * The row whose audio is playing, or null; play compares against it to toggle playback.
     */
    AudioImageView playingView;
    BroadcastReceiver recv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_homework);
        folder = getIntent().getStringExtra(ZyFragmentNew.PLIST_PATH);
        zyId = getIntent().getStringExtra(ZyFragmentNew.HOMEWORK_ID);
        content = findViewById(R.id.ll_content);
        recordBtn = findViewById(R.id.btn_record);
        submitBtn = findViewById(R.id.btn_submit);
        findViewById(R.id.finish).setOnClickListener(this);
        recordBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        List<File> files = new ArrayList<>();
        // A sorted depth-first walk, so images and audio rows appear in path order.
        listFiles(new File(folder), files);
        for (File f : files) {
            String name = f.getName().toLowerCase();
            // The name was lowercased, so ".JPG" matches too; files of any other type are not
            // shown.
            if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")) {
                Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
                // decodeFile returns null for files it cannot decode; those files are skipped
                // instead of adding an empty view.
                if (bitmap != null) {
                    ImageView image = new ImageView(this);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    content.addView(image, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
            } else if (name.endsWith(".mp3")) {
                addAudio(f);
            }
        }
        recv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("pizhu_submit_succ".equals(action)) {
                    String obj = "{}";
                    try {
                        // Only the answer's obj is passed on; if parsing fails, "{}" is sent so
                        // the listener still gets JSON.
                        obj = new JSONObject(intent.getStringExtra("data")).getJSONObject("obj").toString();
                    } catch (Exception e) {
                        logger.error(e);
                    }
                    sendBroadcast(new Intent(ZyFragmentNew.PIZHU_SUCC).putExtra("data", obj));
                    finish();
                } else if ("pizhu_submit_fail".equals(action)) {
                    // Submit was disabled when the request was sent; re-enabling it lets the
                    // teacher retry.
                    submitBtn.setEnabled(true);
                    ToastUtil.showShort(mContext, R.string.send_error);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("pizhu_submit_succ");
        filter.addAction("pizhu_submit_fail");
        registerReceiver(recv, filter);
    }

    /**
     * 文件夹里（含子文件夹）的文件，按路径排序
     */
    private static void listFiles(File dir, List<File> out) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, and the walk then adds
        // nothing for it.
        if (files == null) {
            return;
        }
        // Files sort by path name, so a.jpg comes before b.mp3.
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                listFiles(f, out);
            } else {
                out.add(f);
            }
        }
    }

    private void addAudio(File f) {
        AudioImageView audio = new AudioImageView(this);
        audio.setText(f.getName());
        // The file path is stored as the sign, and play later uses it as the MediaPlayer data
        // source.
        audio.setSign(f.getPath());
        audio.setOnClickListener(this);
        // AudioImageView 的 onTouchEvent 吃掉所有触摸，点击要在这里转成 performClick
        audio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                // Returning true consumes every event of the gesture, so only the ACTION_UP turns
                // into a click.
                return true;
            }
        });
        content.addView(audio, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checked before the ids, because audio rows are created in code without a layout id.
        if (v instanceof AudioImageView) {
            play((AudioImageView) v);
        } else if (id == R.id.finish) {
            onBackPressed();
        } else if (id == R.id.btn_record) {
            if (recording) {
                stopRecord();
            } else {
                startRecord();
            }
        } else if (id == R.id.btn_submit) {
            // A running recording is finished first so that its file is complete and inside the
            // folder before zipping.
            if (recording) {
                stopRecord();
            }
            // A random name in the cache directory, so repeated submits do not collide.
            String zipPath = getCacheDir().getPath() + "/" + CmdsUtils.getRandomId() + ".zip";
            ZIP.ZipFolder(folder, zipPath);
            // ZipFolder's outcome is judged only by whether the zip file exists; without it there
            // is nothing to upload.
            if (!new File(zipPath).exists()) {
                ToastUtil.showShort(mContext, R.string.send_error);
                return;
            }
            // Stays disabled until a pizhu_submit_fail broadcast re-enables it, which prevents
            // double submits.
            submitBtn.setEnabled(false);
            DataService.getService().submitPizhu(appLike.getToken(), zipPath, zyId);
        }
    }

    /**
     * 一次只放一个；再点正在放的那个就停
     */
    private void play(AudioImageView view) {
        // Taken before stopPlay clears playingView; clicking the row that is playing therefore
        // only stops it.
        boolean same = view == playingView;
        stopPlay();
        if (same) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(view.getSign());
            player.prepare();
        } catch (Exception e) {
            logger.error(e);
            // A player that fails to load is released at once; playingView is already null because
            // stopPlay cleared it.
            player.release();
            player = null;
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Finished playback goes through stopPlay, so the row's animation stops and the
                // player is released.
                stopPlay();
            }
        });
        player.start();
        playingView = view;
        view.startAnim();
    }

    private void stopPlay() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (playingView != null) {
            playingView.stopAnim();
            playingView = null;
        }
    }

    private void startRecord() {
        // New recordings go into the homework folder so that submit's zip includes them.
        File file = new File(folder, CmdsUtils.getRandomId() + ".mp3");
        try {
            mp3Recorder = new MP3Recorder(file);
            mp3Recorder.start();
        } catch (Exception e) {
            logger.error(e);
            ToastUtil.showShort(mContext, R.string.scr_record_fail);
            return;
        }
        recordingFile = file;
        recording = true;
        recordBtn.setText(R.string.scr_record_stop);
    }

    private void stopRecord() {
        // Callers reach this only while recording is true, so mp3Recorder and recordingFile are
        // set.
        mp3Recorder.stop();
        recording = false;
        recordBtn.setText(R.string.scr_record_start);
        // The new clip becomes a playable row at the end of the list.
        addAudio(recordingFile);
    }

    @Override
    public void onBackPressed() {
        // Tells ZyFragmentNew that the review was closed without submitting.
        sendBroadcast(new Intent(ZyFragmentNew.CLOSE_CHECK_HOMEWORK));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPlay();
        // A recording in progress is finished on leaving, so the recorder does not keep running in
        // the background.
        if (recording) {
            stopRecord();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(recv);
        super.onDestroy();
    }
}
