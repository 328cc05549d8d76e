/*
 * Shows the student's Q&A list with pull-to-refresh and paging in steps of ten, where every
 * request goes through DataService and every answer comes back as a private broadcast. The
 * receiver registered in onCreate appends each page to listEntities and then pushes a copy into
 * the adapter through setNewData. Scrolling to the last row asks for the next offset, and
 * isLoading keeps only one such request open at a time. A row's more button opens a popup whose
 * delete asks for confirmation and then hides that thread; a successful hide reloads as many rows
 * as were shown. Group data requested on each resume is keyed by id and handed to the adapter.
 */
package com.briretix.student.lib.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.activity.ask;
import com.briretix.student.lib.activity.fragmentContainer;
import com.briretix.student.lib.activity.qaDetail;
import com.briretix.student.lib.adapter.qaListAdapterNew;
import com.briretix.student.lib.model.QAListEntity;
import com.briretix.student.lib.model.TeacherGroupEntity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.FontUtil;
import com.briretix.student.lib.util.Res;
import com.briretix.student.lib.util.ToastUtil;
import com.briretix.student.lib.view.confirmDialog;
import com.briretix.student.lib.view.searchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 辅导
 */

public class tutorFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Inflated layout, set in onCreateView; initAdapter looks up its views from it, so it must run
     * after inflation.
     */
    View view;
    TextView no_content;
    PullToRefreshListView lv_qa;
    qaListAdapterNew adapterNew;
    BroadcastReceiver recv;

    Logger logger = Logger.getLogger(tutorFragment.class);

    Context context;

    /**
     * Pages gathered from get_qa_list answers, created in onCreate and cleared before every reload
     * from offset 0.
     */
    List<QAListEntity> listEntities;

    /**
     * The list handed to the adapter, refilled from listEntities on each update, so the adapter
     * never holds the list the receiver appends to.
     */
    List<QAListEntity> dataCopy = new ArrayList<>();

    /**
     * Groups keyed by String.valueOf of their id; entries are added or overwritten across answers
     * and never removed.
     */
    HashMap<String, TeacherGroupEntity> groupEntityMap = new HashMap<>();

    /**
     * A broadcast with this action clears the list and asks again for the first ten rows.
     */
    public static final String ACTION_REFRESH = "refresh";

    /**
     * Set when a next-page request is sent and cleared by any get_qa_list answer, so repeated
     * last-item events send one request.
     */
    boolean isLoading = false;

    PopupWindow popupWindow;
    ImageView topMoreImage;
    ImageView bottomMoreImage;
    searchView _searchView;
    /**
     * Adapter index of the row whose more button was tapped; the delete confirmation reads it
     * later.
     */
    int delPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered and unregistered with this same activity context.
        context = getActivity();
        listEntities = new ArrayList<>();
        initReceiver();
    }

    /**
     * Routes the five actions below; each reply from DataService arrives here, not as a return
     * value.
     */
    private void initReceiver(){
        recv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_REFRESH.equals(action)){
                    listEntities.clear();
                    DataService.getService().getQaList(appLike.getToken(), 0, 10);

                } else if ("get_qa_list".equals(action)){
                    // A first page is added only to an empty list and a later page only to a
                    // filled one: an answer asked for before a refresh cleared the list is dropped.
                    if ((intent.getIntExtra("offset", 0) == 0) == listEntities.isEmpty()) {
                        // The shared dataNew list is copied before use, so later changes to it in
                        // DataService do not reach listEntities.
                        ArrayList<QAListEntity> data = new ArrayList<>(DataService.getService().dataNew);
                        listEntities.addAll(data);
                        setNewData(listEntities);
                    }
                    // Reset even when the page was dropped, so the next scroll to the bottom can
                    // send a request again.
                    isLoading = false;
                } else if ("deal_qa_error_stu_list".equals(action)){
                    lv_qa.onRefreshComplete();
                    ToastUtil.showShort(context, R.string.dialog_content_network_err);
                } else if ("hide_qa".equals(action)){
                    String hideResp = intent.getStringExtra("hideQa");
                    dealHideResp(hideResp);
                } else if ("get_group_by_teacher".equals(action)){
                    String groupResp = intent.getStringExtra("groupByTeacher");
                    dealClassGroup(groupResp);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH);
        filter.addAction("get_qa_list");
        filter.addAction("deal_qa_error_stu_list");
        filter.addAction("hide_qa");
        filter.addAction("get_group_by_teacher");
        // Passing BaseActivity.PRIVATE_BROADCAST as the permission means only senders holding it
        // are delivered to this receiver.
        context.registerReceiver(recv, filter, BaseActivity.PRIVATE_BROADCAST, null);
    }

    /**
     * Refills dataCopy, stops the pull-to-refresh animation and shows the empty-content label only
     * when there are no rows.
     */
    private void setNewData(List<QAListEntity> entities){
        dataCopy.clear();
        dataCopy.addAll(entities);
        adapterNew.setData(dataCopy);
        lv_qa.onRefreshComplete();
        if (dataCopy.size() == 0){
            no_content.setVisibility(View.VISIBLE);
        } else {
            no_content.setVisibility(View.GONE);
        }
    }

    @Override
    public String getName() {
        return "辅导";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_tutor, container, false);
        no_content = view.findViewById(R.id.tv_no_content);
        view.findViewById(R.id.tv_ask).setOnClickListener(this);
        // Must follow inflation, since initAdapter looks its views up in view.
        initAdapter();
        return view;
    }

    private void initAdapter(){
        lv_qa = view.findViewById(R.id.lv_qa);
        adapterNew = new qaListAdapterNew(context);
        adapterNew.setListener(this);
        lv_qa.getRefreshableView().setAdapter(adapterNew);
        lv_qa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, qaDetail.class);
                // The pull-to-refresh list counts its header row in position, so 1 is subtracted
                // to get the adapter index.
                intent.putExtra("qa_list_detail", adapterNew.getItem( position - 1));
                startActivity(intent);
                _searchView.clearText();
            }
        });
        lv_qa.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                logger.debug("refresh...");
                // Clearing first lets the offset-0 answer pass the receiver's empty-list check.
                listEntities.clear();
                DataService.getService().getQaList(appLike.getToken(), 0, 10);
            }
        });
        lv_qa.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // An empty list does not page; it waits for a refresh or resume instead.
                if (listEntities != null && listEntities.size() > 0){
                    // Next offset is rows rounded up to a multiple of ten, e.g. 20 rows gives
                    // ceil(2.0) = 2, offset 20; 25 rows gives ceil(2.5) = 3, offset 30.
                    int page = (int)(Math.ceil(adapterNew.getData().size() / 10.0));
                    if (!isLoading){
                        isLoading = true;
                        DataService.getService().getQaList(appLike.getToken(), page * 10,
                                10);
                    }
                }

            }
        });

        _searchView = (searchView)view.findViewById(R.id.search);
        _searchView.setOnClickListener(this);
    }

    /**
     * Runs on each resume: clears the list, then asks for the user's groups and the first page;
     * both answers come back as broadcasts.
     */
    private void getData(){
        listEntities.clear();
        DataService.getService().getMyGroupsById(appLike.getToken(), appLike.getBriretixUserId());
        DataService.getService().getQaList(appLike.getToken(), 0, 10);
    }

    /**
     * On code 0, reloads from offset 0 with a count of shown rows rounded up to ten, e.g. 13 rows
     * reloads 20, so the list keeps its length after the hidden row goes. Any other code or
     * unparsable text shows the network-error toast.
     */
    private void dealHideResp(String hideResp){
        try {
            JSONObject jsonObject = new JSONObject(hideResp);
            int code = jsonObject.optInt("code", -1);
            if (code == 0){
                listEntities.clear();
                int page = (int)(Math.ceil(adapterNew.getData().size() / 10.0));
                DataService.getService().getQaList(appLike.getToken(), 0,
                        page * 10);
            } else {
                ToastUtil.showShort(context, R.string.dialog_content_network_err);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showShort(context, R.string.dialog_content_network_err);
        }
    }

    /**
     * On code 0, each element of rs is parsed with Gson into a TeacherGroupEntity and stored under
     * its id; a repeated id replaces the earlier entry.
     */
    private void dealClassGroup(String response){
        try {
            JSONObject result =  new JSONObject(response);
            int resultCode = result.optInt("code",-1);
            if (resultCode == 0) {
                JSONArray arr = result.optJSONArray("rs");
                for (int i = 0; i < arr.length(); i++) {
                    TeacherGroupEntity groupEntity = new Gson().fromJson(arr.get(i).toString(), TeacherGroupEntity.class);
                    String key = String.valueOf(groupEntity.getId());
                    groupEntityMap.put(key, groupEntity);
                }
            }
            // Runs whatever the code was, so the adapter gets the current map even when this
            // answer added nothing.
            adapterNew.setGroupData(groupEntityMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.tv_ask:
                Intent intent = new Intent(context, ask.class);
                startActivity(intent);
                break;
            case R.id.top_more_image:
            case R.id.bottom_more_image:
                // Either arrow in the popup closes it.
                popupWindow.dismiss();
                break;
            case R.id.delete:
                final confirmDialog dialog = new confirmDialog(getActivity(),
                        R.string.tip, R.string.dialog_del_tutor_confirm,
                        R.string.ok, R.string.cancel);
                dialog.setOnClickListener(new confirmDialog.OnClickListener() {
                    @Override
                    public void onOk(confirmDialog dialog) {
                        dialog.dismiss();
                        // Hides the thread of the row chosen when the popup opened; the result
                        // comes back as a hide_qa broadcast and goes to dealHideResp.
                        DataService.getService().hideQa(appLike.getToken(),
                                adapterNew.getData().get(delPosition).getThread().getId());
                        popupWindow.dismiss();
                    }

                    @Override
                    public void onCancel(confirmDialog dialog) {
                        dialog.dismiss();
                        popupWindow.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.search:
                Intent searchIntent = new Intent(getActivity(), fragmentContainer.class);
                searchIntent.putExtra("title", getString(R.string.qa_search));
                searchIntent.putExtra("no_title_bar", true);
                searchIntent.putExtra("fragment_content", "qa_search");
                startActivity(searchIntent);
                break;
            case R.id.more_image:
                // The adapter stores the row index on the button under tag_position.
                delPosition = (Integer) v.getTag(R.id.tag_position);
                showPopWindow(v);
                break;

        }

    }

    /**
     * Builds a new popup on each tap and measures it unspecified to learn its size before showing
     * it. If the space below the tapped view is larger than the popup, it opens at the view's top
     * with the top arrow; otherwise the bottom arrow is shown and the popup is raised by its
     * height less 44dp. E.g. screen 1920, view y 1700, popup 400: 220 is not above 400, so it
     * opens above. The x position is the view's x minus the popup width plus 44dp.
     */
    private void showPopWindow(View v){

        View popupView = LayoutInflater.from(context).inflate(R.layout.qa_stu_pop, null);
        topMoreImage = popupView.findViewById(R.id.top_more_image);
        bottomMoreImage = popupView.findViewById(R.id.bottom_more_image);
        popupView.findViewById(R.id.delete).setOnClickListener(this);
        topMoreImage.setOnClickListener(this);
        bottomMoreImage.setOnClickListener(this);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(popupView);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        v.getLocationInWindow(location);
        int height = FontUtil.getScreenHeight(context);
        if (height - location[1] > popupView.getMeasuredHeight()){
            // The search view serves only as the parent for showAtLocation; the position comes
            // from the coordinates.
            popupWindow.showAtLocation(_searchView, Gravity.TOP | Gravity.LEFT, location[0] - popupView.getMeasuredWidth() + Res.dp2px(context, 44), location[1]);
        } else {
            topMoreImage.setVisibility(View.GONE);
            bottomMoreImage.setVisibility(View.VISIBLE);
            popupWindow.showAtLocation(_searchView, Gravity.TOP | Gravity.LEFT, location[0] - popupView.getMeasuredWidth() + Res.dp2px(context, 44),
                    location[1] - popupView.getMeasuredHeight() + Res.dp2px(context, 44));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads groups and the first page each time the fragment comes back to the front.
        getData();
    }

    @Override
    public void onDestroy() {
        // Unregisters with the same context used in onCreate.
        context.unregisterReceiver(recv);
        super.onDestroy();
    }
}
