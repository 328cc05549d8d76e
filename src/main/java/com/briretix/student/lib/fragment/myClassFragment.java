package com.briretix.student.lib.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.service.DataService;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的班级（自带标题栏）
 */
public class myClassFragment extends BaseFragment {
    Logger logger = Logger.getLogger(myClassFragment.class);
    Context mContext;
    ArrayAdapter<String> adapter;
    TextView emptyTip;
    BroadcastReceiver recv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_class, container, false);
        mContext = getActivity();
        view.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        emptyTip = view.findViewById(R.id.tv_empty);
        adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.lv_class)).setAdapter(adapter);
        recv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("get_group_by_teacher".equals(intent.getAction())) {
                    showGroups(intent.getStringExtra("groupByTeacher"));
                }
            }
        };
        mContext.registerReceiver(recv, new IntentFilter("get_group_by_teacher"), BaseActivity.PRIVATE_BROADCAST, null);
        DataService.getService().getMyGroupsById(appLike.getToken(), appLike.getBriretixUserId());
        return view;
    }

    private void showGroups(String json) {
        adapter.clear();
        try {
            JSONArray rs = new JSONObject(json).getJSONArray("rs");
            for (int i = 0; i < rs.length(); i++) {
                adapter.add(rs.getJSONObject(i).optString("name"));
            }
        } catch (Exception e) {
            logger.error(e);
        }
        emptyTip.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mContext.unregisterReceiver(recv);
    }
}
