/*
 * Lets the user pick classes from a two-column grid. On creation it registers a receiver for
 * "get_group_by_teacher" and then asks DataService for the user's groups. The reply arrives as a
 * broadcast of JSON, which is parsed into TeacherGroupEntity objects, appended to classInfo, and
 * preselected from the "classId" argument. The sure button maps the adapter's checked positions
 * back to classInfo, broadcasts them as "class_list_info" and finishes the activity. The receiver
 * is unregistered in onDestroyView.
 */
package com.briretix.student.lib.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.adapter.ChooseClassAdapter;
import com.briretix.student.lib.model.TeacherGroupEntity;
import com.briretix.student.lib.service.DataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：选择班级
 */

public class ChooseClassFragment extends BaseFragment implements View.OnClickListener {

    Logger logger = Logger.getLogger(ChooseClassFragment.class);
    Context mContext;

    ChooseClassAdapter adapter;

    BroadcastReceiver receiver;

    String chooseClassId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_class_layout, container, false);
        mContext = getActivity();
        initView(view);
        // Arguments must carry "classId", a JSON array of ids that setChooseId later parses.
        chooseClassId = getArguments().getString("classId");
        // The receiver is registered before the request is sent so the reply broadcast cannot
        // arrive unheard.
        initBroadCast();
        getClassInfo();
        return view;
    }

    public void initView(View view) {
        view.findViewById(R.id.finish).setOnClickListener(this);
        view.findViewById(R.id.sure).setOnClickListener(this);

        RecyclerView classRv = view.findViewById(R.id.class_recycler);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        classRv.setLayoutManager(gridLayoutManager);
        adapter = new ChooseClassAdapter(mContext);
        classRv.setAdapter(adapter);
        // Selection state is kept in the adapter's checkPosition and read on confirm, not through
        // this callback.
        adapter.setListener(new ChooseClassAdapter.ClickListener() {
            @Override
            public void onClick(int position) {

            }
        });
    }

    public void initBroadCast() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a non-empty payload that parses to a non-empty list is used. Each such
                // broadcast appends, so a repeated reply adds its groups again.
                if("get_group_by_teacher".equals(intent.getAction())) {
                    String jsonStr = intent.getStringExtra("groupByTeacher");
                    if(!TextUtils.isEmpty(jsonStr)) {
                        List<TeacherGroupEntity> groupEntities = parseJson(jsonStr);
                        if(groupEntities != null && groupEntities.size() > 0) {
                            classInfo.addAll(groupEntities);
                            setChooseId();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction("get_group_by_teacher");
        // Registered with BaseActivity.PRIVATE_BROADCAST as the required permission, so only
        // senders holding it are delivered here.
        mContext.registerReceiver(receiver, f, BaseActivity.PRIVATE_BROADCAST, null);
    }

    /**
     * 解析
     */
    public List<TeacherGroupEntity> parseJson(String jsonStr) {
        // Expects an object with code 0 and an "rs" array. Any other or missing code (defaulting
        // to -1) yields an empty list. Each array element is converted back to a JSON string and
        // deserialized by Gson. A JSONException is printed and whatever was parsed so far is
        // returned.
        List<TeacherGroupEntity> list = new ArrayList<>();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonStr);
            int code = jsonObject.optInt("code", -1);
            if(code == 0) {
                JSONArray jsonArray = jsonObject.optJSONArray("rs");
                for(int i=0;i<jsonArray.length();i++) {
                    Gson gson = new Gson();
                    list.add(gson.fromJson(jsonArray.get(i).toString(), TeacherGroupEntity.class));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.finish) {
            getActivity().finish();
        } else if (id == R.id.sure) {
            // Checked positions are copied and sorted ascending so the result follows grid order,
            // e.g. checked {3, 0, 2} gives classInfo[0], [2], [3].
            ArrayList<Integer> positions = new ArrayList<>();
            positions.addAll(adapter.checkPosition);
            Collections.sort(positions, new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    if(o1<o2) {
                        return -1;
                    }else {
                        return 1;
                    }
                }
            });
            ArrayList<TeacherGroupEntity> list = new ArrayList<>();
            for(int i=0;i<positions.size();i++) {
                list.add(classInfo.get(positions.get(i)));
            }
            // The chosen groups travel as the "classInfo" extra of a "class_list_info" broadcast,
            // and then the hosting activity is closed.
            mContext.sendBroadcast(new Intent("class_list_info").putExtra("classInfo", list));
            getActivity().finish();
        }
    }

    /**
     * Grid positions in the adapter index into this list, which setChooseId also hands to the
     * adapter.
     */
    ArrayList<TeacherGroupEntity> classInfo = new ArrayList<>();

    /**
     * 得到班级信息列表
     */
    public void getClassInfo() {
        // Sends the request only; the groups come back through the receiver registered in
        // initBroadCast.
        int briretixUserId = appLike.getBriretixUserId();
        String token = appLike.getToken();
        DataService.getService().getMyGroupsById(token, briretixUserId);
    }

    /**
     * Parses chooseClassId as a JSON array of integers, e.g. "[12,5]" gives [12, 5], and passes
     * them to the adapter with classInfo. Any failure, such as null or a non-numeric element, is
     * caught and leaves no preselection.
     */
    public void setChooseId() {
        try {
            JSONArray jsonArray = new JSONArray(chooseClassId);
            ArrayList<Integer> ids = new ArrayList<>();
            for(int i=0; i<jsonArray.length();i++) {
                ids.add(Integer.parseInt(jsonArray.get(i).toString()));
            }
            adapter.setChooseClassId(ids, classInfo);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration made in onCreateView, so the receiver lives only as long as
        // this view.
        mContext.unregisterReceiver(receiver);
    }
}
