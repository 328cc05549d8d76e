/*
 * Lets a teacher answer a tutoring question with a file from their saved collection. onCreate
 * requests the collection. showCollection fills a simple list with the names and keeps the file
 * ids in a parallel list. Tapping a row sends a reply to the thread of the "qa" extra with that
 * row's file id. Results return as broadcasts, and a successful reply tells tutorFragment to
 * refresh and closes the page.
 */
package com.briretix.student.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.fragment.tutorFragment;
import com.briretix.student.lib.model.QAListEntity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 引用：老师从自己的收藏里选一个文件回复辅导问题（extra "qa"）。
 */
public class QuoteCollectionAcvity extends BaseActivity {
    Logger logger = Logger.getLogger(QuoteCollectionAcvity.class);
    /**
     * Kept in the same order as the adapter rows, so a row position indexes its file id.
     */
    List<String> fileIds = new ArrayList<>();
    ArrayAdapter<String> adapter;
    TextView emptyTip;
    BroadcastReceiver recv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_collection);
        // The title is optional; without the extra, the layout's own text stays.
        String title = getIntent().getStringExtra(p403player_n.P403_TITLE);
        if (title != null) {
            ((TextView) findViewById(R.id.title)).setText(title);
        }
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        emptyTip = findViewById(R.id.tv_empty);
        ListView listView = findViewById(R.id.lv_collection);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read from the starting Intent on each tap; its QAListEntity supplies the thread
                // id to reply to.
                QAListEntity qa = (QAListEntity) getIntent().getSerializableExtra("qa");
                DataService.getService().replyQa(appLike.getToken(), qa.getThread().getId(), fileIds.get(position));
            }
        });
        recv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("get_collection".equals(action)) {
                    showCollection(intent.getStringExtra("data"));
                } else if ("get_collection_fail".equals(action)) {
                    ToastUtil.showNetErrorShort(mContext);
                } else if ("reply_qa_succ".equals(action)) {
                    sendBroadcast(new Intent(tutorFragment.ACTION_REFRESH));
                    finish();
                } else if ("reply_qa_fail".equals(action)) {
                    ToastUtil.showShort(mContext, R.string.send_error);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("get_collection");
        filter.addAction("get_collection_fail");
        filter.addAction("reply_qa_succ");
        filter.addAction("reply_qa_fail");
        registerReceiver(recv, filter, PRIVATE_BROADCAST, null);
        // Requested after the receiver is registered, so the answer is delivered.
        DataService.getService().getCollection(appLike.getToken());
    }

    private void showCollection(String data) {
        // Both lists are cleared together so their positions stay aligned.
        adapter.clear();
        fileIds.clear();
        try {
            JSONArray rs = new JSONObject(data).getJSONArray("rs");
            for (int i = 0; i < rs.length(); i++) {
                JSONObject item = rs.getJSONObject(i);
                // optString gives "" for a missing field, so each item still adds exactly one
                // entry to each list.
                fileIds.add(item.optString("fileId"));
                adapter.add(item.optString("name"));
            }
        } catch (Exception e) {
            // A parse failure keeps the items read so far, and the empty tip then reflects that
            // count.
            logger.error(e);
        }
        emptyTip.setVisibility(fileIds.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(recv);
        super.onDestroy();
    }
}
