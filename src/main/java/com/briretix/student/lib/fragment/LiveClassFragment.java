/*
 * Lists the live classes returned by DataService.getLiveClasses and opens the chosen one in
 * upimeActivity through a web address that carries the class details. The list is fetched again on
 * every onResume. The reply arrives as a get_live_classes or get_live_classes_fail broadcast,
 * caught by the receiver registered in onCreateView and released in onDestroyView. showLives keeps
 * the raw JSON objects in lives; the inline adapter reads the topic and teacher name from them,
 * and item clicks pass them to launch.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.activity.upimeActivity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.ToastUtil;
import com.briretix.util.BriretixProp;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 直播：我所在班级的直播课，点开进入直播教室
 */
public class LiveClassFragment extends BaseFragment {
    Logger logger = Logger.getLogger(LiveClassFragment.class);
    Context mContext;
    /**
     * Filled only by showLives and read by both the adapter and the click handler, so a clicked
     * position maps to the object shown in that row.
     */
    List<JSONObject> lives = new ArrayList<>();
    BaseAdapter adapter;
    TextView emptyTip;
    BroadcastReceiver recv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_class, container, false);
        mContext = getActivity();
        emptyTip = view.findViewById(R.id.tv_empty);
        ListView listView = view.findViewById(R.id.lv_live);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return lives.size();
            }

            @Override
            public Object getItem(int position) {
                return lives.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows use the platform's two-line item: text1 gets the topic, and text2 gets
                    // the teacher name, empty when teacherObj is absent.
                    convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
                }
                JSONObject live = lives.get(position);
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(live.optString("topic"));
                JSONObject teacher = live.optJSONObject("teacherObj");
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(teacher == null ? "" : teacher.optString("name"));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                launch(lives.get(position));
            }
        });
        recv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("get_live_classes".equals(action)) {
                    showLives(intent.getStringExtra("data"));
                } else if ("get_live_classes_fail".equals(action)) {
                    ToastUtil.showNetErrorShort(mContext);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("get_live_classes");
        filter.addAction("get_live_classes_fail");
        mContext.registerReceiver(recv, filter, BaseActivity.PRIVATE_BROADCAST, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching in onResume instead of onCreateView refreshes the list each time the page comes
        // back into view, for example after returning from a classroom.
        DataService.getService().getLiveClasses(appLike.getToken());
    }

    private void showLives(String data) {
        // Clearing first means a parse failure does not leave the previous lives on screen;
        // entries parsed before the failure are kept, and the empty tip shows only if none were.
        lives.clear();
        try {
            JSONArray rs = new JSONObject(data).getJSONArray("rs");
            for (int i = 0; i < rs.length(); i++) {
                lives.add(rs.getJSONObject(i));
            }
        } catch (Exception e) {
            logger.error(e);
        }
        adapter.notifyDataSetChanged();
        emptyTip.setVisibility(lives.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * 与 LessFragmentNew.upimeBridge_launch 相同的直播教室地址
     */
    private void launch(JSONObject live) {
        try {
            // Unlike the list rows, launch needs every field, and any missing key throws a
            // JSONException that is only logged, so the tap has no visible effect.
            JSONObject teacherObj = live.getJSONObject("teacherObj");
            JSONObject json = new JSONObject();
            json.put("myid", live.getInt("myid"));
            json.put("groupIds", live.getJSONArray("groupIds"));
            json.put("mediaType", live.getInt("mediaType"));
            // The class end time is sent under the name ret.
            json.put("ret", live.getLong("endTime"));
            JSONObject teacherJson = new JSONObject();
            teacherJson.put("loginName", teacherObj.getString("loginName"));
            teacherJson.put("name", teacherObj.getString("name"));
            teacherJson.put("avatarUrl", teacherObj.getString("avatarUrl"));
            json.put("teacherObj", teacherJson);
            // The class details travel as URL-encoded JSON in clsinfo, while the value from
            // getEncodeToken and the user id are appended without further encoding.
            String url = BriretixProp.getThrift_server() + "static/yxt/"
                    + "?appType=liveclassroom"
                    + "&token=" + appLike.getEncodeToken()
                    + "&clsinfo=" + URLEncoder.encode(json.toString(), "utf-8")
                    + "&userid=" + appLike.getBriretixUserId();
            Intent intent = new Intent(getActivity(), upimeActivity.class);
            intent.putExtra("liveclassUrl", url);
            startActivity(intent);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView, so a recreated view registers a fresh receiver
        // and the old one is not left behind.
        mContext.unregisterReceiver(recv);
    }
}
