/*
 * Posts a tutoring question to the chosen classes. Tapping the class row opens the choose_class
 * page with the current selection as JSON ids. The selection comes back in a class_list_info
 * broadcast, which replaces classInfo and the label. Submit checks the text and sends it with
 * classIds through DataService, and success refreshes tutorFragment and closes the page.
 */
package com.briretix.student.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.fragment.tutorFragment;
import com.briretix.student.lib.model.TeacherGroupEntity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.ToastUtil;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;

/**
 * 提问：输入问题，选择班级，提交。
 */
public class ask extends BaseActivity implements View.OnClickListener {
    Logger logger = Logger.getLogger(ask.class);
    EditText topicEdit;
    TextView classNames;
    /**
     * Starts empty, so classIds gives "[]" until classes are chosen.
     */
    ArrayList<TeacherGroupEntity> classInfo = new ArrayList<>();
    BroadcastReceiver recv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask);
        topicEdit = findViewById(R.id.et_topic);
        classNames = findViewById(R.id.tv_class_names);
        findViewById(R.id.finish).setOnClickListener(this);
        findViewById(R.id.rl_choose_class).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        recv = new BroadcastReceiver() {
            @SuppressWarnings("unchecked")
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("class_list_info".equals(action)) {
                    // The broadcast list replaces the whole selection instead of merging with it.
                    classInfo = (ArrayList<TeacherGroupEntity>) intent.getSerializableExtra("classInfo");
                    StringBuilder names = new StringBuilder();
                    for (TeacherGroupEntity g : classInfo) {
                        // The separator goes only between names, so classes A and B give "A、B".
                        names.append(names.length() > 0 ? "、" : "").append(g.getName());
                    }
                    classNames.setText(names);
                } else if ("ask_succ".equals(action)) {
                    sendBroadcast(new Intent(tutorFragment.ACTION_REFRESH));
                    finish();
                } else if ("ask_fail".equals(action)) {
                    ToastUtil.showShort(mContext, R.string.send_error);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("class_list_info");
        filter.addAction("ask_succ");
        filter.addAction("ask_fail");
        registerReceiver(recv, filter, PRIVATE_BROADCAST, null);
    }

    /**
     * 已选班级的 id，如 "[1,2]"
     */
    private String classIds() {
        // Built fresh from classInfo on each call, so it follows the latest selection.
        JSONArray ids = new JSONArray();
        for (TeacherGroupEntity g : classInfo) {
            ids.put(g.getId());
        }
        return ids.toString();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.finish) {
            finish();
        } else if (id == R.id.rl_choose_class) {
            // The current selection goes along as the classId extra.
            fragmentContainer.build(this).putExtra("fragment_content", "choose_class")
                    .putExtra("no_title_bar", true).putExtra("classId", classIds()).start();
        } else if (id == R.id.btn_submit) {
            String topic = topicEdit.getText().toString().trim();
            // Checked after trimming, so text of only spaces counts as empty.
            if (TextUtils.isEmpty(topic)) {
                ToastUtil.showShort(mContext, R.string.scr_topic_empty);
                return;
            }
            // No class selection is required; with none chosen, "[]" is sent.
            DataService.getService().ask(appLike.getToken(), topic, classIds());
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(recv);
        super.onDestroy();
    }
}
