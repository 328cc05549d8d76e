/*
 * Records a voice clip to an MP3 file and uploads it through DataService. Once the upload result
 * arrives as a broadcast, the returned data goes back to whichever flow launched the screen. The
 * record button toggles startRecord and stopRecord through the recording flag. Submit stops any
 * running recording, checks that the file exists and starts the upload with the button disabled.
 * The receiver registered in onCreate and released in onDestroy re-enables submit on either
 * failure and passes a successful upload to answerCaller. On the reply path it waits for a second
 * broadcast before finishing.
 */
package com.briretix.student.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.fragment.ZyFragmentNew;
import com.briretix.student.lib.fragment.tutorFragment;
import com.briretix.student.lib.model.QAListEntity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.CmdsUtils;
import com.briretix.student.lib.util.ToastUtil;
import com.czt.mp3recorder.MP3Recorder;

import java.io.File;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 录音：录一段语音并上传，再按调用方的 extras 把结果交回（打卡、布置作业、发布答案、回复辅导）。
 */
public class p403recorder_n extends BaseActivity implements View.OnClickListener {
    Logger logger = Logger.getLogger(p403recorder_n.class);
    Button recordBtn;
    Button submitBtn;
    MP3Recorder mp3Recorder;
    /**
     * True only between a successful MP3Recorder.start and the next stopRecord; onClick and
     * onPause check it, so stop is only called on a recorder that was started.
     */
    boolean recording = false;
    /**
     * Assigned only after the recorder starts, so a failed start leaves the previous file, if any,
     * as the one submit uploads.
     */
    File recordFile;//录音文件（提交前先停止录音）
    BroadcastReceiver recv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        String title = getIntent().getStringExtra(p403player_n.P403_TITLE);
        if (title != null) {
            ((TextView) findViewById(R.id.title)).setText(title);
        }
        findViewById(R.id.finish).setOnClickListener(this);
        recordBtn = findViewById(R.id.btn_record);
        submitBtn = findViewById(R.id.btn_submit);
        recordBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        // Submit is enabled again only by stopRecord or by a failed upload or reply, so it cannot
        // be pressed before something has been recorded.
        submitBtn.setEnabled(false);
        recv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("upload_record_succ".equals(action)) {
                    answerCaller(intent.getStringExtra("data"));
                } else if ("upload_record_fail".equals(action)) {
                    submitBtn.setEnabled(true);
                    ToastUtil.showNetErrorShort(mContext);
                } else if ("reply_qa_succ".equals(action)) {
                    sendBroadcast(new Intent(tutorFragment.ACTION_REFRESH));
                    p403recorder_n.this.setResult(RESULT_OK);//mode 1 由 p403player_n 以 forResult 启动
                    finish();
                } else if ("reply_qa_fail".equals(action)) {
                    submitBtn.setEnabled(true);
                    ToastUtil.showShort(mContext, R.string.send_error);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("upload_record_succ");
        filter.addAction("upload_record_fail");
        filter.addAction("reply_qa_succ");
        filter.addAction("reply_qa_fail");
        // Only broadcasts from senders holding the PRIVATE_BROADCAST permission are delivered to
        // this receiver.
        registerReceiver(recv, filter, PRIVATE_BROADCAST, null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.finish) {
            finish();
        } else if (id == R.id.btn_record) {
            if (recording) {
                stopRecord();
            } else {
                startRecord();
            }
        } else if (id == R.id.btn_submit) {
            if (recording) {
                stopRecord();
            }
            if (recordFile == null || !recordFile.exists()) {
                ToastUtil.showShort(mContext, R.string.scr_no_record);
                return;
            }
            // Disabling the button before the upload stops a second tap from sending the file
            // twice; the receiver turns it back on after upload_record_fail or reply_qa_fail.
            submitBtn.setEnabled(false);
            DataService.getService().uploadRecord(appLike.getToken(), recordFile);
        }
    }

    private void startRecord() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = getFilesDir();
        }
        // Each recording gets a new random file name, so earlier files are left in place and not
        // overwritten.
        File file = new File(dir, CmdsUtils.getRandomId() + ".mp3");
        try {
            mp3Recorder = new MP3Recorder(file);
            mp3Recorder.start();
        } catch (Exception e) {
            logger.error(e);
            ToastUtil.showShort(mContext, R.string.scr_record_fail);
            return;
        }
        recording = true;
        recordBtn.setText(R.string.scr_record_stop);
        submitBtn.setEnabled(false);
        recordFile = file;
    }

    private void stopRecord() {
        mp3Recorder.stop();
        recording = false;
        recordBtn.setText(R.string.scr_record_start);
        submitBtn.setEnabled(true);
    }

    /**
     * 上传成功后按 extras 回答调用方；LessFragmentNew/ShopFragmentNew 同时带 assignUpime 和 punch_clock，
     * 所以先看 punch_clock。
     */
    private void answerCaller(String data) {
        Intent intent = getIntent();
        // The first three branches each broadcast the raw upload response under their own action
        // and extra name, then fall through to finish.
        if (intent.getBooleanExtra("punch_clock", false)) {
            sendBroadcast(new Intent("punch_clock_upime").putExtra("punch_clock_data", data));
        } else if (intent.getBooleanExtra("assignUpime", false)) {
            sendBroadcast(new Intent("assign_newzy_upime").putExtra("zyUpime", data));
        } else if (intent.getStringExtra(ZyFragmentNew.HOMEWORK_ID) != null) {
            sendBroadcast(new Intent("publish_answer_succ").putExtra("answer", data));
        } else if (intent.getSerializableExtra(p403player_n.EXTRA_QA) != null) {
            QAListEntity qa = (QAListEntity) intent.getSerializableExtra(p403player_n.EXTRA_QA);
            try {
                // A malformed response or a missing obj throws into the catch, which re-enables
                // submit so the user can send again.
                String fileId = new JSONObject(data).getJSONObject("obj").optString("id");
                DataService.getService().replyQa(appLike.getToken(), qa.getThread().getId(), fileId);
            } catch (Exception e) {
                logger.error(e);
                submitBtn.setEnabled(true);
                ToastUtil.showNetErrorShort(mContext);
            }
            return;//等 reply_qa_succ 再结束
        }
        // With none of the extras above, the uploaded data goes nowhere and the screen simply
        // closes.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the recording; what was captured stays as recordFile, and submit
        // becomes enabled.
        if (recording) {
            stopRecord();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; an upload that completes after this point is no
        // longer delivered to this screen.
        unregisterReceiver(recv);
        super.onDestroy();
    }

    @Override
    public String getName() {
        return "录音";
    }
}
