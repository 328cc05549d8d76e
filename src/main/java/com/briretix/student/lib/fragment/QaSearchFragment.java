package com.briretix.student.lib.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.activity.qaDetail;
import com.briretix.student.lib.adapter.qaListAdapterNew;
import com.briretix.student.lib.model.QAListEntity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 辅导搜索: questions whose topic holds the keyword; a row opens its detail.
 */
public class QaSearchFragment extends BaseFragment implements View.OnClickListener {
    Logger logger = Logger.getLogger(QaSearchFragment.class);
    Context mContext;
    EditText etKeyword;
    TextView emptyTip;
    qaListAdapterNew adapter;
    BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qa_search, container, false);
        mContext = getActivity();
        etKeyword = view.findViewById(R.id.et_search_keyword);
        emptyTip = view.findViewById(R.id.tv_search_empty);
        view.findViewById(R.id.bt_search).setOnClickListener(this);
        view.findViewById(R.id.tv_search_back).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tv_search_title)).setText(getArguments().getString("title"));
        ListView listView = view.findViewById(R.id.lv_search);
        adapter = new qaListAdapterNew(mContext);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(mContext, qaDetail.class);
                intent.putExtra("qa_list_detail", (Serializable) adapter.getItem(position));
                startActivity(intent);
            }
        });
        initBroadCast();
        return view;
    }

    private void initBroadCast() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("search_qa".equals(intent.getAction())) {
                    showResult(intent.getStringExtra("data"));
                } else {
                    ToastUtil.showNetErrorShort(mContext);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("search_qa");
        filter.addAction("search_qa_fail");
        mContext.registerReceiver(receiver, filter, BaseActivity.PRIVATE_BROADCAST, null);
    }

    @Override
    public void onDestroyView() {
        mContext.unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_search_back) {
            getActivity().finish();
        } else if (v.getId() == R.id.bt_search) {
            String keyword = etKeyword.getText().toString().trim();
            if (TextUtils.isEmpty(keyword)) {
                ToastUtil.showShort(mContext, R.string.nav_search_hint);
                return;
            }
            DataService.getService().searchQa(appLike.getToken(), keyword);
        }
    }

    private void showResult(String data) {
        List<QAListEntity> list;
        try {
            JSONArray rs = new JSONObject(data).optJSONArray("rs");
            list = rs == null ? new ArrayList<QAListEntity>()
                    : new Gson().<List<QAListEntity>>fromJson(rs.toString(), new TypeToken<List<QAListEntity>>() {
                    }.getType());
        } catch (JSONException e) {
            logger.error("search_qa", e);
            ToastUtil.showNetErrorShort(mContext);
            return;
        }
        adapter.setData(list);
        emptyTip.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
