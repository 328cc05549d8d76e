/*
 * Shows a month calendar and the lessons of the selected day. onCreateView and each month arrow
 * call getClassData, which requests every lesson between the month's first and last day. The reply
 * arrives as a private broadcast that parseData turns into monthData and calendar marks, and while
 * the current month is shown it also selects today. Day clicks filter monthData into todayData
 * through setAdapterData, and an empty day shows a no-data panel whose text setClassInfo picks.
 */
package com.briretix.student.lib.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.briretix.student.lib.R;
import com.briretix.student.lib.activity.BaseActivity;
import com.briretix.student.lib.adapter.ScheduleAdapter;
import com.briretix.student.lib.model.ScheduleEntity;
import com.briretix.student.lib.service.DataService;
import com.briretix.student.lib.util.ToastUtil;
import com.briretix.student.lib.view.CustomCalendar;
import com.briretix.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 课程表Fragment
 */

public class ScheduleFragment extends BaseFragment {
    Context mContext;
    CustomCalendar myCalendar;
    final List<DayFinish> list = new ArrayList<>();
    /**
     * Stays 0 until the first arrow click; parseData treats 0 like the current month and selects
     * today.
     */
    int selectMonth;
    /**
     * One start date per lesson, formatted with TimeUtil.formatStringYMD, so a day with several
     * lessons appears more than once.
     */
    public ArrayList<String> dateList = new ArrayList<>();
    BroadcastReceiver receiver;
    RelativeLayout noDataRl;
    TextView noDataTv;
    ScheduleAdapter scheduleAdapter;

    public List<ScheduleEntity.ObjBean> todayData = new ArrayList<>();
    /**
     * Replaced by the list from each successful reply and empty before the first one; day
     * filtering reads only this list.
     */
    List<ScheduleEntity.ObjBean> monthData = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.schedule_fragment_layout, container, false);
        mContext = getActivity();
        initView(rootView);
        initAdapter(rootView);
        initBroadCast();
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        // Calendar months start at 0, while getClassData expects 1 to 12.
        int currentMonth = c.get(Calendar.MONTH) + 1;
        getClassData(currentYear, currentMonth);

        return rootView;
    }

    /**
     * @Description: 初始化广播接收器
     */
    private void initBroadCast() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("get_stu_schedule".equals(action)) {
                    String scheduleData = intent.getStringExtra("scheduleData");
                    parseData(scheduleData);
                } else if ("get_stu_schedule_fail".equals(action)) {
                    ToastUtil.showNetErrorShort(mContext);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("get_stu_schedule");
        filter.addAction("get_stu_schedule_fail");
        mContext.registerReceiver(receiver, filter, BaseActivity.PRIVATE_BROADCAST, null);
    }

    private void initView(View rootView) {
        myCalendar = rootView.findViewById(R.id.my_calendar);
        noDataRl = rootView.findViewById(R.id.no_data_rl);
        noDataTv = rootView.findViewById(R.id.no_data_tv);

        myCalendar.setOnClickListener(new CustomCalendar.onClickListener() {
            @Override
            public void onDayClick(int date, String clickDay, DayFinish month) {
                myCalendar.setClickDay(date);
                // Without month data, filtering is skipped and only the no-data panel and its text
                // change.
                if (monthData.size() > 0) {
                    setAdapterData(myCalendar.getCurrrentTime());
                } else {
                    noDataRl.setVisibility(View.VISIBLE);
                    setClassInfo(myCalendar.getCurrrentTime());
                }

            }

            @Override
            public void onLeftRowClick() {
                // Requests the month returned by monthChange(-1) for the calendar's current year.
                selectMonth = myCalendar.monthChange(-1);
                getClassData(myCalendar.getCurrentYear(), selectMonth);
            }

            @Override
            public void onRightRowClick() {
                selectMonth = myCalendar.monthChange(1);
                getClassData(myCalendar.getCurrentYear(), selectMonth);

            }


            @Override
            public void onTitleClick(String title, Date date) {

            }

            @Override
            public void onWeekClick(int date, String week) {

            }
        });
    }

    /**
     * 初始化课程表的适配器
     *
     * @param rootView View对象
     */
    public void initAdapter(View rootView) {
        RecyclerView recyclerView = rootView.findViewById(R.id.recycleView);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        scheduleAdapter = new ScheduleAdapter(mContext);
        recyclerView.setAdapter(scheduleAdapter);
    }

    /**
     * Builds local date strings without zero padding, from day 1 at 00:00:00 to the last day at
     * 23:59:59. For example, for month 2 with getDayOfMonth giving 29, the range ends at year-2-29
     * 23:59:59.
     */
    public void getClassData(int year, int month) {
        int dayOfMonth =  TimeUtil.getDayOfMonth(year,month);
        String begin = year + "-" + month + "-1";
        String end = year + "-" + month + "-" + dayOfMonth;
        long startTime = TimeUtil.dateToStamp(begin + " 00:00:00");
        long endTime = TimeUtil.dateToStamp(end + " 23:59:59");
        DataService.getService().getScheduleInfo(appLike.getToken(), startTime, endTime);
    }


    /**
     * 解析数据
     *
     * @param scheduleData 课程信息
     */
    private void parseData(String scheduleData) {

        Gson gson = new Gson();
        ScheduleEntity scheduleEntity = gson.fromJson(scheduleData, ScheduleEntity.class);
        int code = scheduleEntity.getCode();
        if (code == 0) {
            // Keeps the parsed list itself rather than a copy.
            monthData = scheduleEntity.getObj();

            dateList.clear();
            for (int i = 0; i < monthData.size(); i++) {
                String date = TimeUtil.format(monthData.get(i).getStartTime(), TimeUtil.formatStringYMD);
                dateList.add(date);
            }
            myCalendar.setSelectedDay(dateList);
            myCalendar.invalidate();
            Calendar c = Calendar.getInstance();
            int currentYear = c.get(Calendar.YEAR);
            int currentMonth = c.get(Calendar.MONTH) + 1;
            // Only when the current month is shown, or no arrow has been clicked yet, does the
            // reply select today and fill the day list. For other months the adapter is left
            // unchanged until a day is clicked.
            if ((myCalendar.getCurrentYear() == currentYear && selectMonth == currentMonth) || selectMonth == 0) {
                myCalendar.setClickDay(c.get(Calendar.DAY_OF_MONTH));

                String today = TimeUtil.format(System.currentTimeMillis(), TimeUtil.formatStringYMD);
                setAdapterData(today);

            }

        } else {
            ToastUtil.showNetErrorShort(mContext);
        }
    }

    /**
     * The day must use the same TimeUtil.formatStringYMD format as the lesson start times,
     * otherwise nothing matches and the no-data panel shows.
     */
    public void setAdapterData(String day) {
        todayData.clear();
        for (int i = 0; i < monthData.size(); i++) {
            String date = TimeUtil.format(monthData.get(i).getStartTime(), TimeUtil.formatStringYMD);
            if (day.equals(date)) {
                todayData.add(monthData.get(i));
            }
        }
        if (todayData.size() == 0) {
            noDataRl.setVisibility(View.VISIBLE);
        } else {
            noDataRl.setVisibility(View.GONE);
        }
        if(todayData.size() == 0){
            setClassInfo(myCalendar.getCurrrentTime());
        }
        // Passes the same todayData list object each time, refilled in place above.
        scheduleAdapter.setData(todayData); // an empty day empties the list too

    }


    /**
     * Chooses between the no-class text for today and the text for any other day.
     */
    private void setClassInfo(String day) {
        String today = TimeUtil.format(System.currentTimeMillis(), TimeUtil.formatStringYMD);

        if (today.equals(day)) {
            noDataTv.setText(R.string.no_class_tip);
        } else {
            noDataTv.setText(R.string.day_class_tip);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in initBroadCast.
        mContext.unregisterReceiver(receiver);
    }


    /**
     * Holds three ints set by the constructor in the order day, finish, all; as an inner class,
     * each instance keeps a reference to the fragment.
     */
    public class DayFinish {
        public int day;
        public int finish;
        public int all;

        public DayFinish(int day, int finish, int all) {
            this.day = day;
            this.all = all;
            this.finish = finish;
        }
    }


}
