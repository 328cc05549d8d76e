/*
 * Shows the replies of one question thread in a pull-to-refresh list, in reverse of the order
 * received. onCreate registers a receiver for the get_qa_detail and get_qa_detail_error
 * broadcasts, then asks the data service for the thread's directory. A success broadcast carries
 * the list, which is reversed and handed to the adapter. Tapping a row opens the player for that
 * entry. The adapter's zhuiwen button opens the player with the question attached, so the player
 * shows its reply buttons, and then closes this screen.
 */
package com.briretix.student.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.briretix.student.lib.R;
import com.briretix.student.lib.adapter.QADetailAdapterNew;
import com.briretix.student.lib.model.QADetailEntity;
import com.briretix.student.lib.model.QAListEntity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.service.QADetailResponse;
import com.briretix.student.lib.util.ToastUtil;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

@SuppressWarnings("NonConstantResourceId")
public class qaDetail extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key for the QAListEntity; onCreate reads it unconditionally, so every caller must set
     * it.
     */
    public static final String QA_LIST_DETAIL = "qa_list_detail";
    Context context;

    QAListEntity qaListEntity;

    Logger logger = Logger.getLogger(qaDetail.class);

    List<QADetailEntity> qaDetailList;

    QADetailAdapterNew adapterNew;

    TextView title;

    PullToRefreshListView detaillist;

    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa_detail);
        context = this;
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("get_qa_detail".equals(action)) {
                    QADetailResponse response = (QADetailResponse) intent
                            .getSerializableExtra("data");
                    // The received list replaces qaDetailList, which the row click handler
                    // indexes, and setDataNew then reverses it in place.
                    qaDetailList = response.qaDetailList;
                    setDataNew(qaDetailList);
                } else if ("get_qa_detail_error".equals(action)) {
                    ToastUtil.showShort(context,
                            R.string.dialog_content_network_err);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("get_qa_detail");
        intentFilter.addAction("get_qa_detail_error");
        // PRIVATE_BROADCAST is the permission a sender must hold for delivery; the receiver is
        // unregistered in onDestroy.
        context.registerReceiver(receiver, intentFilter, PRIVATE_BROADCAST, null);
        qaListEntity = (QAListEntity) getIntent().getExtras().get(QA_LIST_DETAIL);

        title = findViewById(R.id.title);
        detaillist = findViewById(R.id.lv_qa_detail);
        title.setText(qaListEntity.getThread().getTopic());
        adapterNew = new QADetailAdapterNew(context);
        adapterNew.setOnClickListener(this);
        detaillist.getRefreshableView().setAdapter(adapterNew);
        detaillist
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Minus one because the pull-to-refresh list places its header at position
                        // 0, so the first row at position 1 maps to index 0 of the reversed list.
                        QADetailEntity entity = qaDetailList.get(position - 1);
                        // The entry id is sent as both P403_URL and P403_COMMON_FILE_ID; the
                        // player checks P403_URL first, and with no EXTRA_QA it shows no reply
                        // buttons.
                        String url = entity.get_id();
                        String fileId = entity.get_id();
                        String title = qaListEntity.getThread().getTopic();
                        Intent data = new Intent();
                        data.putExtra(p403player_n.P403_URL, url);
                        data.putExtra(p403player_n.P403_COMMON_FILE_ID, fileId);
                        data.putExtra(p403player_n.P403_TITLE, title);

                        WebWrapper.startP403Player(mContext, data);
                    }
                });

        findViewById(R.id.bt_back).setOnClickListener(this);

        DataService.getService().getQADetail(appLike.getToken(),
                qaListEntity.getThread().getDirid());
    }

    private void setDataNew(List<QADetailEntity> qaDetailList) {
        Collections.reverse(qaDetailList);
        adapterNew.setData(qaDetailList, qaListEntity.getThread());
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.bt_back) {
            finish();
        } else if (viewId == R.id.zhuiwen) {
            Intent data = new Intent();
            // The clicked view's tag must hold the row's QADetailEntity.
            QADetailEntity entity = (QADetailEntity) v.getTag();
            String url = entity.get_id();
            String fileId = entity.get_id();
            String name = qaListEntity.getThread().getTopic();
            data.putExtra(p403player_n.P403_URL, url);
            data.putExtra(p403player_n.P403_COMMON_FILE_ID, fileId);
            data.putExtra(p403player_n.P403_TITLE, name);
            // With EXTRA_QA present the player's initReply shows the buttons, and answered true is
            // later forwarded by its reply to the record screen.
            data.putExtra(p403player_n.EXTRA_QA, qaListEntity);
            data.putExtra("answered", true);

            WebWrapper.startP403Player(mContext, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);

    }

    @Override
    public String getName() {
        return "辅导详情";
    }

}
