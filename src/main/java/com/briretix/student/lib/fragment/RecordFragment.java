/*
 * Shows the student's past classes as a list loaded ten rows per request, either unfiltered or
 * limited to a chosen time range. Requests go out through DataService and this fragment only sees
 * results through the private broadcast receiver registered in onCreateView, which routes them to
 * parseData, parseSelectData or setCoverInfo and is unregistered in onDestroyView. The label field
 * decides whether pull-to-refresh and scroll-to-end paging call getData with page or getSelectData
 * with selectPage and the stored range. Tapping a row starts a player through WebWrapper, while a
 * row's other clickable part opens a popup whose report entry opens a container activity for that
 * row.
 */
package com.briretix.student.lib.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.briretix.student.lib.AppLike;
import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.activity.SelectTimeActivity;
import com.briretix.student.lib.activity.WebWrapper;
import com.briretix.student.lib.activity.fragmentContainer;
import com.briretix.student.lib.adapter.RecordAdapter;
import com.briretix.student.lib.model.HistoryClassEntity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.FontUtil;
import com.briretix.student.lib.util.Res;
import com.briretix.student.lib.util.ToastUtil;
import com.briretix.util.BriretixProp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * 上课记录的Fragment
 */

public class RecordFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Read by the scroll listener to find the last visible row when deciding whether to load more.
     */
    public LinearLayoutManager layoutManager;
    Context mContext;
    PopupWindow popupWindow;
    /**
     * Set on every adapter click and read later in onClick, so the popup's report entry acts on
     * the row that opened it.
     */
    int clickPosition;
    private RelativeLayout rlRecordTip;
    private RecyclerView recycleViewRecord;
    private SwipeRefreshLayout refreshRecordLayout;
    private RecordAdapter adapter;
    private BroadcastReceiver receiver;
    /**
     * Holds only the rows of the latest response, because both parse methods clear it before
     * adding.
     */
    private ArrayList<HistoryClassEntity.RsBean> dataList = new ArrayList<>();
    /**
     * Next page for unfiltered paging. The first load asks for page 0 and each load-more asks for
     * page and then increments it, so the first scroll asks for page 1.
     */
    private int page = 1;
    /**
     * Limits the cover request to once per fragment instance, using the first row of whichever
     * response arrives first.
     */
    boolean isGetCover = false;
    private TextView tv_time;
    private TextView tv_count;
    private LinearLayout ll_change_time;
    /**
     * With endTime, the range from the last select_time_historylesson broadcast; both fall back to
     * 0 when the extras are missing.
     */
    private long startTime;
    private long endTime;
    /**
     * Starts at 0 and is only ever set to 1 here, so once a range is chosen, refresh and paging
     * keep using range requests for the rest of this fragment's life.
     */
    private int label = 0;
    /**
     * Next page for range paging, reset to 1 on each new range and on refresh.
     */
    private int selectPage = 1;
    /**
     * Marks the first range response after a new selection so parseSelectData updates the count
     * and clears the adapter only then.
     */
    private boolean rangeChanged = false;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_record_layout, container, false);
        mContext = getActivity();
        initView(rootView);
        initRecycleView();
        initReceiver();

        // Runs after initReceiver so the receiver that handles the reply is already registered.
        getData(0);
        return rootView;
    }

    private void initView(View rootView) {
        recycleViewRecord = rootView.findViewById(R.id.recycleView_history);
        refreshRecordLayout = rootView.findViewById(R.id.refresh_history_layout);
        rlRecordTip = rootView.findViewById(R.id.rl_record_tip);
        tv_time = rootView.findViewById(R.id.tv_time);
        tv_count = rootView.findViewById(R.id.tv_count);
        ll_change_time=rootView.findViewById(R.id.change_time);
        ll_change_time.setOnClickListener(this);
    }

    private void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Any of the handled broadcasts ends the refresh spinner, including cover and
                // range-selection ones.
                if (refreshRecordLayout.isRefreshing()) {
                    refreshRecordLayout.setRefreshing(false);
                }
                if ("get record".equals(action)) {
                    String obj = intent.getStringExtra("data");
                    parseData(obj);
                } else if ("get_record_error".equals(action)) {
                    ToastUtil.showNetErrorShort(mContext);

                } else if ("get_liveclass_cover".equals(action)) {
                    String info = intent.getStringExtra("data");
                    setCoverInfo(info);
                } else if ("get_liveclass_cover_fail".equals(action)) {
                    ToastUtil.showShort(mContext, R.string.get_cover_fail);
                } else if ("select_time_historylesson".equals(action)) {
                    // The receiver runs on the main thread, so the Handler below posts to the main
                    // looper.
                    startTime = intent.getLongExtra("startTime", 0L);
                    endTime = intent.getLongExtra("endTime", 0L);
                    rangeChanged = true;
                    label = 1; // a range is chosen: refresh and paging now ask for it
                    Log.e("内容", "时间" + startTime + "--" + endTime);
                    // A new range restarts paging; the request below asks for page 0, and the next
                    // scroll then asks for page 1.
                    selectPage = 1;
                    // Values 0 to 2 show the today, this-week and this-month labels and 3 shows
                    // the custom range; -1 or any other value leaves tv_time unchanged.
                    int timeType = intent.getIntExtra("function", -1);
                    switch (timeType) {
                        case 0:
                            tv_time.setText(getResources().getString(R.string.today));
                            break;
                        case 1:
                            tv_time.setText(getResources().getString(R.string.this_week));
                            break;
                        case 2:
                            tv_time.setText(getResources().getString(R.string.this_month));
                            break;
                        case 3:
                            tv_time.setText(timeToDate(startTime) + "-" + timeToDate(endTime));
                            break;
                    }
                    // Waits one second before requesting the first page of the new range.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getSelectData(0);
                        }
                    }, 1000);
                } else if ("select_time_history_success".equals(action)) {
                    String data = intent.getStringExtra("data");
                    Log.e("内容", data);
                    parseSelectData(data);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("get record");
        filter.addAction("get_record_error");
        filter.addAction("get_liveclass_cover");
        filter.addAction("get_liveclass_cover_fail");
        filter.addAction("select_time_historylesson");
        filter.addAction("select_time_history_success");
        mContext.registerReceiver(receiver, filter, BaseActivity.PRIVATE_BROADCAST, null);
    }

    /**
     * Handles unfiltered results. Code 0 with total 0 shows the empty tip, code 0 with rows
     * replaces the list and updates the count, code 0 with no rows while rows are already shown
     * gives an end-of-data toast, and any nonzero code gives a network-error toast.
     */
    private void parseData(String obj) {
        Gson gson = new Gson();
        HistoryClassEntity historyClassEntity = gson.fromJson(obj, HistoryClassEntity.class);
        int total = historyClassEntity.getTotal();
        int code = historyClassEntity.getCode();
        if (code == 0 && total == 0) {
            rlRecordTip.setVisibility(View.VISIBLE);
            //再也没有数据了
        } else if (code == 0 && total > 0) {
            if (historyClassEntity.getRs().size() > 0) {
                // Builds the count text as the total label, the number and the lessons label, for
                // example the two strings around 12.
                tv_count.setText(getResources().getString(R.string.total) + total + getResources().getString(R.string.lessons));
                if (!isGetCover) {
                    // Uses the first row's file location path; the result comes back as
                    // get_liveclass_cover or get_liveclass_cover_fail.
                    DataService.getService().getCover(appLike.getToken(), historyClassEntity.getRs().get(0).getFileCommon().getLocationPath());
                    isGetCover = true;
                }

                dataList.clear();
                dataList.addAll(historyClassEntity.getRs());
                adapter.setData(dataList);
            } else if (historyClassEntity.getRs().size() == 0 && dataList.size() > 0) {
                ToastUtil.showShort(mContext, R.string.load_data_over);
            }
        } else if (code != 0) {
            ToastUtil.showNetErrorShort(mContext);
        }
    }

    /**
     * Same branches as parseData, but an empty result also hides the list, a later non-empty one
     * shows it again, and the count text changes only on empty results or the first response after
     * a range change.
     */
    private void parseSelectData(String obj) {
        Gson gson = new Gson();
        HistoryClassEntity historyClassEntity = gson.fromJson(obj, HistoryClassEntity.class);
        int total = historyClassEntity.getTotal();
        int code = historyClassEntity.getCode();
        if (code == 0 && total == 0) {
            tv_count.setText(getResources().getString(R.string.total) + total + getResources().getString(R.string.lessons));
            rlRecordTip.setVisibility(View.VISIBLE);
            recycleViewRecord.setVisibility(View.GONE);
            //再也没有数据了
        } else if (code == 0 && total > 0) {
            Log.e("内容", "size=" + historyClassEntity.getRs().size());
            if (historyClassEntity.getRs().size() > 0) {
                // Restores the list that an earlier empty range result hid.
                if (rlRecordTip.getVisibility() == View.VISIBLE) {
                    rlRecordTip.setVisibility(View.GONE);
                    recycleViewRecord.setVisibility(View.VISIBLE);
                }
                if (!isGetCover) {
                    DataService.getService().getCover(appLike.getToken(), historyClassEntity.getRs().get(0).getFileCommon().getLocationPath());
                    isGetCover = true;
                }

                dataList.clear();
                dataList.addAll(historyClassEntity.getRs());
                // Example: after picking a range, the first response sets the count and clears the
                // adapter's old rows before setData. Later pages skip this because rangeChanged is
                // already false.
                if (rangeChanged) {
                    tv_count.setText(getResources().getString(R.string.total) + total + getResources().getString(R.string.lessons));
                    adapter.clearData();
                    rangeChanged = false;
                }
                adapter.setData(dataList);
            } else if (historyClassEntity.getRs().size() == 0 && dataList.size() > 0) {
                ToastUtil.showShort(mContext, R.string.load_data_over);
            }
        } else if (code != 0) {
            ToastUtil.showNetErrorShort(mContext);
        }
    }

    /**
     * Stores the first entry's pre value from the rs array as the shared cover path and redraws
     * the rows. A nonzero code changes nothing, and malformed JSON is only printed.
     */
    private void setCoverInfo(String info) {
        try {
            JSONObject jsonObject = new JSONObject(info);
            int code = jsonObject.optInt("code");
            if (code == 0) {
                BriretixProp.setCover_path(jsonObject.getJSONArray("rs").getJSONObject(0).getString("pre"));
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRecycleView() {
        adapter = new RecordAdapter(mContext);
        // Type ITEM_CLICK opens the player; any other type opens the popup anchored to the clicked
        // view.
        adapter.setListener(new RecordAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int type, View view) {
                clickPosition = position;
                if (type == RecordAdapter.ITEM_CLICK) {
                    Intent intent = new Intent();
                    // Reads the row from the adapter's own list, not from dataList.
                    HistoryClassEntity.RsBean rsBean = adapter.dataList.get(position);
                    intent.putExtra("P403_COMMON_FILE_ID", rsBean.getFileId());
                    intent.putExtra("p403title", rsBean.getShortDesc());
                    intent.putExtra("p403type", "1");
                    WebWrapper.startP403Player(mContext, intent);
                } else {
                    showPopWindow(view);
                }

            }
        });
        layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleViewRecord.setAdapter(adapter);
        recycleViewRecord.setLayoutManager(layoutManager);
        // After 100 ms, clears both lists, resets the matching page counter to 1 and requests page
        // 0 again in the current mode.
        refreshRecordLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (label != 1) {
                            dataList.clear();
                            adapter.clearData();
                            page = 1;
                            getData(0);
                        } else {
                            dataList.clear();
                            adapter.clearData();
                            selectPage = 1;
                            getSelectData(0);
                        }

                    }
                }, 100);
            }
        });

        // Loads more only when scrolling stops with the last row visible. For example, with 10
        // rows, lastPosi 9 gives 9 + 1 == 10. The page counter advances after each request
        // whatever the response turns out to be.
        recycleViewRecord.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int lastPosi = layoutManager.findLastVisibleItemPosition();
                if (RecyclerView.SCROLL_STATE_IDLE == newState && lastPosi + 1 == adapter.getItemCount()) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (label != 1) {
                                getData(page);
                                page++;
                            } else {
                                getSelectData(selectPage);
                                selectPage++;
                            }

                        }
                    }, 200);

                }
            }
        });
    }


    /**
     * Asks for pagesize rows of the given page with the app token; it returns nothing, and the
     * list changes only when the matching broadcast reaches the receiver.
     */
    private void getData(int page) {
        int pagesize = 10;
        DataService.getService().getRecord(AppLike.getAppLike().getToken(), pagesize, page);
    }

    /**
     * Like getData but also passes the startTime and endTime fields, so they must be set before
     * range paging.
     */
    private void getSelectData(int page) {
        int pagesize = 10;
        DataService.getService().selectTimeRecord(AppLike.getAppLike().getToken(), pagesize, page, startTime, endTime);
    }


    /**
     * Builds a fresh popup on each call and places it beside the anchor view, below it when it
     * fits and above it otherwise, showing the top or bottom arrow image to match.
     */
    private void showPopWindow(View view) {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.record_pop, null);
        ImageView ivTop = contentView.findViewById(R.id.top_image);
        ImageView ivBottom = contentView.findViewById(R.id.bottom_image);
        ivTop.setOnClickListener(this);
        ivBottom.setOnClickListener(this);
        contentView.findViewById(R.id.test_reporter).setOnClickListener(this);

        // PopupWindow浮动下拉框布局
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Measuring with UNSPECIFIED gives the popup's natural size before it is shown, which the
        // placement math below needs.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        int height = contentView.getMeasuredHeight();
        int width = contentView.getMeasuredWidth();
        // Fits below when FontUtil.getScreenHeight minus the anchor's window y is larger than the
        // popup height.
        if (FontUtil.getScreenHeight(mContext) - loc[1] > height) {
            //说明下面的布局能下来下来，放在底部
            ivTop.setVisibility(View.VISIBLE);
            ivBottom.setVisibility(View.GONE);
            // The x offset puts the popup's right edge 44 dp right of the anchor's left. For
            // example, with anchor x 600, width 300 and 44 dp equal to 132 px, x = 600 - 300 + 132
            // = 432. rlRecordTip only supplies the window to show in.
            popupWindow.showAtLocation(rlRecordTip, Gravity.LEFT | Gravity.TOP, loc[0] - width + Res.dp2px(mContext, 44), loc[1]);
        } else {
            //下面不够 则靠上
            ivTop.setVisibility(View.GONE);
            ivBottom.setVisibility(View.VISIBLE);
            // Moves the popup up by its height and back down by 88 dp so it ends above the anchor.
            popupWindow.showAtLocation(rlRecordTip, Gravity.LEFT | Gravity.TOP, loc[0] - width + Res.dp2px(mContext, 44), loc[1] - height + Res.dp2px(mContext, 44) * 2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; each view creation registers a new
        // receiver.
        mContext.unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        // Handles the range chooser from the layout and the three views wired in showPopWindow.
        switch (v.getId()) {
            case R.id.test_reporter:
                popupWindow.dismiss();
                // Uses clickPosition from the last adapter click to pick the row for the report
                // screen.
                HistoryClassEntity.RsBean rsBean = adapter.getData().get(clickPosition);
                Intent intent = new Intent(getActivity(), fragmentContainer.class);
                intent.putExtra("no_title_bar", true);
                intent.putExtra("fragment_content", "test_reporter");
                intent.putExtra("recordName", rsBean.getShortDesc());
                intent.putExtra("recordId", rsBean.get_id());
                intent.putExtra("createTime", rsBean.getCreateTime());
                startActivity(intent);
                break;
            case R.id.change_time:
                Intent selectTimeIntent = new Intent(getActivity(), SelectTimeActivity.class);
                // Passes the current range label so the chooser can show it; the key is spelled
                // slected_time and must match the reader.
                selectTimeIntent.putExtra("slected_time", tv_time.getText().toString());
                startActivity(selectTimeIntent);
                break;
            case R.id.top_image:
                popupWindow.dismiss();
                break;
            case R.id.bottom_image:
                popupWindow.dismiss();
                break;
        }
    }

    /**
     * Formats as year.month.day without zero padding. Calendar months start at 0, so month index 2
     * prints as 3.
     */
    private String timeToDate(long time) {
        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder.append(calendar.get(Calendar.YEAR)).append(".")
                .append(calendar.get(Calendar.MONTH) + 1)
                .append(".")
                .append(calendar.get(Calendar.DAY_OF_MONTH))
                .toString();
    }
}
