/*
 * Shows schedule entries as rows on a vertical timeline. setData replaces the whole list. Each
 * bind formats the start and end times, splits them into a date and an hour part, and shows the
 * topic, month/day and hour range. The connector lines above and below a row are hidden at the
 * ends of the list.
 */
package com.briretix.student.lib.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.model.ScheduleEntity;
import com.briretix.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：日程表
 */

public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<ScheduleEntity.ObjBean> dataList = new ArrayList<>();

    Context mContext;

    public ScheduleAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Clears before adding, so each call replaces the schedule rather than appending.
     */
    public void setData(List<ScheduleEntity.ObjBean> data) {
        dataList.clear();
        dataList.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.schedule_item_layout, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        ScheduleEntity.ObjBean bean = dataList.get(position);
        // The formatted string is expected to hold a date and a time separated by whitespace;
        // index 0 is the date and index 1 the time, so a string without a space would fail here.
        String start = TimeUtil.format(bean.getStartTime(), TimeUtil.formatStringYMDHM_POINT);
        String end = TimeUtil.format(bean.getEndTime(), TimeUtil.formatStringYMDHM_POINT);
        String date = start.split("\\s+")[0];
        String startHour = start.split("\\s+")[1];
        String endHour = end.split("\\s+")[1];
        String timeStr = startHour + "-" + endHour;
        myViewHolder.classNameTv.setText(bean.getTopic());
        // For a date laid out as a four-digit year, a separator, a two-digit month, a separator
        // and the day, substring(5,7) is the month and substring(8) the day.
        String ymStr = mContext.getResources().getString(R.string.date_schedule, date.substring(5,7), date.substring(8));
        myViewHolder.dayTv.setText(ymStr);
        myViewHolder.hourTv.setText(timeStr);

        // The top connector is hidden on the first row and the bottom one on the last. A list of
        // one item hides both, so a single entry has no lines.
        if(position == 0 || dataList.size() <= 1){//上间隔线
            myViewHolder.topTimeline.setVisibility(View.INVISIBLE);
        }else{
            myViewHolder.topTimeline.setVisibility(View.VISIBLE);
        }

        if(position == dataList.size() - 1 || dataList.size() <= 1){//下间隔线
            myViewHolder.bottomTimeline.setVisibility(View.INVISIBLE);
        }else{
            myViewHolder.bottomTimeline.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView dayTv;
        TextView hourTv;
        TextView classNameTv;
        View topTimeline;
        View bottomTimeline;

        public MyViewHolder(View itemView) {
            super(itemView);
            dayTv = itemView.findViewById(R.id.date_tv);
            hourTv = itemView.findViewById(R.id.date_hour_tv);
            classNameTv = itemView.findViewById(R.id.class_name_tv);
            bottomTimeline = itemView.findViewById(R.id.timeline_bottom);
            topTimeline = itemView.findViewById(R.id.timeline_top);
        }
    }
}
