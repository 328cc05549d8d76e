/*
 * Feeds the list of tutoring questions. Each row shows the thread topic, the name of its class
 * looked up in a group map, and the creation date, plus a more button that reports its row.
 * setData and setGroupData can arrive in either order. Each one refreshes the list, so class names
 * appear once the map is set.
 */
package com.briretix.student.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.model.QAListEntity;
import com.briretix.student.lib.model.TeacherGroupEntity;
import com.briretix.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：辅导问题列表
 */
public class qaListAdapterNew extends BaseAdapter {

    Context mContext;
    List<QAListEntity> data = new ArrayList<>();
    /**
     * Keyed by the class id as a String, so getView converts the thread's group id with
     * String.valueOf before the lookup.
     */
    Map<String, TeacherGroupEntity> groupMap = new HashMap<>();
    View.OnClickListener listener;

    public qaListAdapterNew(Context context) {
        this.mContext = context;
    }

    /**
     * 每行“更多”按钮的点击监听，按钮带有 R.id.tag_position = 行号
     */
    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<QAListEntity> list) {
        data = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    /**
     * Returns the internal list itself, so the row position tagged on a more button indexes
     * straight into it.
     */
    public List<QAListEntity> getData() {
        return data;
    }

    /**
     * 班级信息，key 为班级 id
     */
    public void setGroupData(Map<String, TeacherGroupEntity> map) {
        // The map is cleared before it is refilled, so classes missing from the new map stop
        // showing.
        groupMap.clear();
        groupMap.putAll(map);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public QAListEntity getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_qa_list, parent, false);
            holder = new ViewHolder();
            holder.topic = convertView.findViewById(R.id.qa_topic);
            holder.group = convertView.findViewById(R.id.qa_group);
            holder.date = convertView.findViewById(R.id.qa_date);
            holder.moreImage = convertView.findViewById(R.id.more_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        QAListEntity.ThreadBean thread = data.get(position).getThread();
        holder.topic.setText(thread.getTopic());
        TeacherGroupEntity group = groupMap.get(String.valueOf(thread.getGroupId()));
        // A thread whose class is not in the map shows no class name.
        holder.group.setText(group == null ? "" : group.getName());
        holder.date.setText(TimeUtil.format(thread.getCreateTime(), TimeUtil.formatStringYMD));
        // Set on every bind, since a recycled row would otherwise keep the position of the row it
        // last showed.
        holder.moreImage.setTag(R.id.tag_position, position);
        holder.moreImage.setOnClickListener(listener);
        return convertView;
    }

    static class ViewHolder {
        TextView topic;
        TextView group;
        TextView date;
        ImageView moreImage;
    }
}
