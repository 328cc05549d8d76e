/*
 * Loads one server list, picked by the fragment_content key in the arguments, and shows it as rows
 * of title, description and date. onCreateView registers a receiver, then asks DataService for the
 * list, passing recordId for keys that need it. The result comes back as a get_list or
 * get_list_fail broadcast tagged with the key. showRows turns the rs array of the JSON reply into
 * maps, which a SimpleAdapter binds through FROM and TO.
 */
package com.briretix.student.lib.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.ToastUtil;
import com.briretix.util.TimeUtil;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows (title, desc, date) of one list key: msg, user_score_record, my_week_paper, my_order,
 * coupon, test_reporter (with recordId).
 */
public class ListFragment extends BaseFragment {
    Logger logger = Logger.getLogger(ListFragment.class);
    /**
     * FROM and TO must keep the same length and order: the n-th map key fills the n-th view id of
     * item_list_row.
     */
    static final String[] FROM = { "title", "desc", "time" };
    static final int[] TO = { R.id.tv_row_title, R.id.tv_row_desc, R.id.tv_row_time };

    Context mContext;
    String key;
    ListView listView;
    TextView emptyTip;
    BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        mContext = getActivity();
        Bundle args = getArguments();
        key = args.getString("fragment_content");
        listView = view.findViewById(R.id.lv_list);
        emptyTip = view.findViewById(R.id.tv_list_empty);
        // 容器没有标题栏时自己显示标题
        if (args.getBoolean("no_title_bar", false)) {
            String title = args.getString("title");
            // For test_reporter the record name always replaces the title. my_week_paper falls
            // back to a fixed string only when no title was given, and other keys use the title
            // extra as it is.
            if ("test_reporter".equals(key))
                title = args.getString("recordName");
            else if (title == null && "my_week_paper".equals(key))
                title = getString(R.string.user_week_study);
            view.findViewById(R.id.rl_list_title).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_list_title)).setText(title);
            view.findViewById(R.id.tv_list_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
        // The receiver is registered before the request is sent, so a reply that arrives quickly
        // is not missed.
        initBroadCast();
        DataService.getService().getList(appLike.getToken(), key, args.getString("recordId"));
        return view;
    }

    private void initBroadCast() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast names the key it answers, so a reply for a different key is
                // ignored. Any action other than get_list here is get_list_fail and shows a
                // network error.
                if (!key.equals(intent.getStringExtra("key")))
                    return;
                if ("get_list".equals(intent.getAction())) {
                    showRows(intent.getStringExtra("data"));
                } else {
                    ToastUtil.showNetErrorShort(mContext);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("get_list");
        filter.addAction("get_list_fail");
        mContext.registerReceiver(receiver, filter, BaseActivity.PRIVATE_BROADCAST, null);
    }

    @Override
    public void onDestroyView() {
        mContext.unregisterReceiver(receiver);
        super.onDestroyView();
    }

    private void showRows(String data) {
        List<Map<String, String>> rows = new ArrayList<>();
        try {
            JSONArray rs = new JSONObject(data).optJSONArray("rs");
            // A missing rs array gives zero rows and shows the empty tip without an error; only
            // unparseable JSON or a non-object entry reaches the catch.
            for (int i = 0; rs != null && i < rs.length(); i++) {
                JSONObject row = rs.getJSONObject(i);
                Map<String, String> map = new HashMap<>();
                map.put("title", row.optString("title"));
                map.put("desc", row.optString("desc"));
                map.put("time", TimeUtil.format(row.optLong("time"), TimeUtil.formatStringYMD));
                rows.add(map);
            }
        } catch (JSONException e) {
            logger.error("get_list " + key, e);
            ToastUtil.showNetErrorShort(mContext);
            return;
        }
        // A new SimpleAdapter is set on each reply, replacing whatever rows were shown before.
        listView.setAdapter(new SimpleAdapter(mContext, rows, R.layout.item_list_row, FROM, TO));
        emptyTip.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
